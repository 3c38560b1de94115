// Stand-in for the Play billing service (not rebuilt here): one product of its catalogue.
package kr.co.sysavan.ssiap.iab;

/**
 * Keeps one product's title, price text, micros amount and currency as constructed.
 */
public class SkuDetails {
    private final String title;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public SkuDetails(String title, String price, long priceAmountMicros, String priceCurrencyCode) {
        this.title = title;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
