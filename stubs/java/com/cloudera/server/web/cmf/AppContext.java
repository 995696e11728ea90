// Stand-in for the product's holder of the Spring application context.
package com.cloudera.server.web.cmf;

import org.springframework.context.ApplicationContext;

public final class AppContext {
  private static volatile ApplicationContext context;

  private AppContext() {
  }

  public static void setApplicationContext(ApplicationContext ctx) {
    context = ctx;
  }

  public static ApplicationContext getApplicationContext() {
    return context;
  }
}
