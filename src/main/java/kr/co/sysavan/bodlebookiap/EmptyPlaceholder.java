/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package kr.co.sysavan.bodlebookiap;

public class EmptyPlaceholder {
}
