package ru.ixrevia.ecgdongle.iap.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchase details.
 */
public class Inventory {
    /**
     * Both maps are keyed by SKU, so a later entry with the same SKU replaces the earlier one.
     */
    Map<String, SkuDetails> skuMap = new HashMap<>();
    Map<String, Purchase> purchaseMap = new HashMap<>();

    Inventory() {
    }

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        skuMap.put(d.getSku(), d);
    }

    /**
     * Returns a copy of the keys; changing the list does not change the inventory.
     */
    public List<String> getAllOwnedSkus() {
        return new ArrayList<>(purchaseMap.keySet());
    }

    /**
     * Matches the purchase's item type exactly, case included.
     */
    List<String> getOwnedSkus(String itemType) {
        List<String> result = new ArrayList<>();
        for (Purchase p : purchaseMap.values()) {
            if (p.getItemType().equals(itemType))
                result.add(p.getSku());
        }
        return result;
    }

    /**
     * Returns a purchase object for a given product, or null if there is no purchase.
     *
     * @param sku The product ID for which you're interested in a purchase.
     * @return The purchase, or null if there is no purchase for that product.
     */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }
}
