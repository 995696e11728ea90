// Stand-in for the product's throttling logger.
package com.cloudera.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.spi.LoggingEventBuilder;

/**
 * A logger that passes each message on to its delegate at most once per period. Messages are told
 * apart by their pattern (the text before argument substitution); repeats within the period are
 * dropped.
 */
public class ThrottlingLogger extends LegacyAbstractLogger {
  private static final long MAX_TRACKED_MESSAGES = 10000;

  private final Logger delegate;
  /** The messages passed on within the last period. */
  private final Cache<String, Boolean> recent;

  public ThrottlingLogger(Logger delegate, Duration period) {
    this.delegate = Preconditions.checkNotNull(delegate);
    this.name = delegate.getName();
    this.recent = CacheBuilder.newBuilder()
        .expireAfterWrite(period.getMillis(), TimeUnit.MILLISECONDS)
        .maximumSize(MAX_TRACKED_MESSAGES)
        .build();
  }

  @Override
  protected void handleNormalizedLoggingCall(Level level, Marker marker, String msg,
      Object[] arguments, Throwable throwable) {
    if (recent.asMap().putIfAbsent(String.valueOf(msg), Boolean.TRUE) != null) {
      return;
    }
    LoggingEventBuilder event = delegate.atLevel(level);
    if (marker != null) {
      event.addMarker(marker);
    }
    if (throwable != null) {
      event.setCause(throwable);
    }
    if (arguments == null) {
      event.log(msg);
    } else {
      event.log(msg, arguments);
    }
  }

  @Override
  protected String getFullyQualifiedCallerName() {
    return ThrottlingLogger.class.getName();
  }

  @Override
  public boolean isTraceEnabled() {
    return delegate.isTraceEnabled();
  }

  @Override
  public boolean isDebugEnabled() {
    return delegate.isDebugEnabled();
  }

  @Override
  public boolean isInfoEnabled() {
    return delegate.isInfoEnabled();
  }

  @Override
  public boolean isWarnEnabled() {
    return delegate.isWarnEnabled();
  }

  @Override
  public boolean isErrorEnabled() {
    return delegate.isErrorEnabled();
  }
}
