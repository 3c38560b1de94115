/*
 * Pairs a source item's price with a target package looked up by id in DataManager. isEligible
 * decides whether that package may be offered in place of a given item.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.product.StoreItem;

//프로모션 아이템 가격 처리
public class PromotionItem {
	private String beforePrice;
	private StoreItem item;
	private int count;

	//전 아이템 가격 가져오기
	public PromotionItem(int fromItemId, int toItemId, int cnt) {
		beforePrice = DataManager.getInstance().findItemById(fromItemId).price;
		item = DataManager.getInstance().findItemById(toItemId);
		count = cnt;
	}

	public int getCount() {
		return count;
	}
	
	public boolean isEligible(StoreItem fromItem) {
		// 이미 구매했거나, 현재 구매중이고, 구매하려는 아이템과 포함된 아이템이 있으면
		// 새로 추가되는 패키지는 false
		if (fromItem.bookId == item.bookId) {
			return false;
		}
		
		if (item.bought) {
			return false;
		}
		
		boolean hasCommonItems = false;
		for (int fromItemId : fromItem.includedBookIds) {
			if (item.includedBookIds.contains(fromItemId)) {
				hasCommonItems = true;
			}
	    }
		// The two items must share at least one included book id.
		if (!hasCommonItems) {
			return false;
		}
		
		// Prices are parsed after dropping commas, so 12,000 compares as 12000.0. The target must
		// cost strictly more than the source.
		double fromItemPrice = Double.parseDouble(fromItem.price.replace(",", ""));
		double itemPrice = Double.parseDouble(item.price.replace(",", ""));
		if (fromItemPrice >= itemPrice) {
			return false;
		}
		
		int freeAndPromoCount = 0;
		DataManager dataManager = DataManager.getInstance();
		for (StoreItem someItem : dataManager.getItems()) {
			// 패키지 아이템인지 확인
			if ((someItem.isPackage & 1) != 1) {
				continue;
			}
			if (someItem.free || !someItem.bought) {
				continue;
			}
			for (int someItemId : someItem.includedBookIds) {
				if (item.includedBookIds.contains(someItemId)) {
					freeAndPromoCount++;
					break;
				}
			}
		}
		// Three or more bought, non-free packages that share a book with the target block the
		// offer.
		if (freeAndPromoCount >= 3) {
			return false;
		}
		
		return true;
	}

	public String getAfterPrice() {
		return item.price;
	}

	public String getBeforePrice() {
		return beforePrice;
	}

	public StoreItem getItem() {
		return item;
	}
}
