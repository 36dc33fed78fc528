/*
 * Network client that reports API version 5 and a minimum API version of 3, and inherits all
 * request handling from NetworkInteractorV4.
 */
package tech.brisavik.sdk.core;

import android.content.Context;

class Version5Client extends NetworkInteractorV4 {

  Version5Client(String url, Context context) {
    super(url, context);
  }

  @Override
  public int getApiVersion() {
    return 5;
  }

  @Override
  public int getMinApiVersion() {
    return 3;
  }
}
