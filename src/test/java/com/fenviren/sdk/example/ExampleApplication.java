/*
 * Shows an app's whole use of the SDK in onCreate: initialize once, then set a common property and
 * a pseudo id so they ride on the two events that follow.
 */
package com.fenviren.sdk.example;

import android.app.Application;

import com.fenviren.sdk.Event;
import com.fenviren.sdk.FenvirenEventTracker;
import com.fenviren.sdk.FenvirenEventTrackerConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** An app that tracks events: its whole use of the SDK, with the settings given to it. */
public class ExampleApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    // The defaults match BackendStub's defaults, port 8787 and key demo-key; system properties
    // override them.
    FenvirenEventTracker.initialize(this, new FenvirenEventTrackerConfig.Builder(
        System.getProperty("fenviren.apiKey", "demo-key"),
        System.getProperty("fenviren.baseUrl", "http://localhost:8787/v1/events"))
        .build());

    FenvirenEventTracker.addCommonProperties(Collections.singletonMap("app_theme", "dark"));
    FenvirenEventTracker.setUserPseudoId("example_user_1");

    Map<String, Object> product = new HashMap<>();
    product.put("item_id", "sku-42");
    product.put("price", 9.99);
    product.put("tags", Arrays.asList("sale", "new"));
    FenvirenEventTracker.addEvent(new Event("view_item").setEventParams(product));
    // purchase reuses the product params and adds a quantity and a membership user property.
    FenvirenEventTracker.addEvent(new Event("purchase")
        .setEventParams(product)
        .addEventParams(Collections.singletonMap("quantity", 2))
        .addUserProperties(Collections.singletonMap("membership", "gold")));
  }
}
