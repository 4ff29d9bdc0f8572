/*
 * Parses one product-listing JSON string into its product id, type, price, title and description,
 * and keeps the raw text for toString and the item type given by the caller. Keys that are missing
 * become empty strings through optString, while text that is not valid JSON makes the constructor
 * throw JSONException.
 */
package ru.ixrevia.ecgdongle.iap.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    String itemType;
    String sku;
    String type;
    String price;
    String title;
    String description;
    String json;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        JSONObject jo = new JSONObject(this.json);
        this.sku = jo.optString("productId");
        this.type = jo.optString("type");
        this.price = jo.optString("price");
        this.title = jo.optString("title");
        this.description = jo.optString("description");
    }

    public String getSku() {
        return this.sku;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + this.json;
    }
}
