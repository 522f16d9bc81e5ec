package com.velralio.mobilesdk;

import android.support.annotation.IntRange;

/**
 * A class that holds port information.
 */
public final class PortInfo {
  /**
   * Defaults used by create(boolean) and by parsers when a payload gives no port.
   */
  private static final int DEFAULT_HTTP_PORT = 80;
  private static final int DEFAULT_HTTPS_PORT = 443;
  private static final int MIN_PORT = 0;
  private static final int MAX_PORT = 65535;

  private static final String ILLEGAL_HTTP_PORT_MESSAGE = "'httpPort' must be 0 to 65535.";
  private static final String ILLEGAL_HTTPS_PORT_MESSAGE = "'httpsPort' must be 0 to 65535.";

  private int mHttpPort;
  private int mHttpsPort;
  private boolean mUseHttps;

  /**
   * Creates an instance for PortInfo.
   *
   * @param httpPort the port number used for HTTP connection. The range is 0 to 65535.
   * @param httpsPort the port number used for HTTPS connection. The range is 0 to 65535.
   * @param useHttps if you want to use HTTPS connection, set true.
   * @return an instance of PortInfo. This includes the case that httpPort or httpsPort are 0.
   * @throws IllegalArgumentException when httpPort or httpsPort are not within the range of 0 to
   * 65535.
   */
  public static PortInfo create(@IntRange(from = MIN_PORT, to = MAX_PORT) int httpPort,
      @IntRange(from = MIN_PORT, to = MAX_PORT) int httpsPort,
      boolean useHttps) throws IllegalArgumentException {
    // Port 0 is accepted, so callers can pass 0 to mean "no port given".
    if (httpPort < MIN_PORT || httpPort > MAX_PORT) {
      throw new IllegalArgumentException(ILLEGAL_HTTP_PORT_MESSAGE);
    }
    if (httpsPort < MIN_PORT || httpsPort > MAX_PORT) {
      throw new IllegalArgumentException(ILLEGAL_HTTPS_PORT_MESSAGE);
    }

    PortInfo info = new PortInfo();
    info.mHttpPort = httpPort;
    info.mHttpsPort = httpsPort;
    info.mUseHttps = useHttps;

    return info;
  }

  /**
   * Creates an instance for PortInfo with default port settings. (HTTP port is 80, HTTPS port is
   * 443).
   *
   * @param useHttps if you want to use HTTPS connection, set true.
   * @return an instance of PortInfo.
   */
  public static PortInfo create(boolean useHttps) {
    return create(DEFAULT_HTTP_PORT, DEFAULT_HTTPS_PORT, useHttps);
  }

  /**
   * Gets port number for HTTP protocol.
   *
   * @return port number for HTTP protocol. The range is 0 to 65535.
   */
  public int getHttpPort() {
    return mHttpPort;
  }

  /**
   * Gets port number for HTTPS protocol.
   *
   * @return port number for HTTPS protocol. The range is 0 to 65535.
   */
  public int getHttpsPort() {
    return mHttpsPort;
  }

  /**
   * Gets whether or not to use HTTP secure.
   *
   * @return true if the PortInfo instance uses HTTP secure. Otherwise, false.
   */
  public boolean useHttps() {
    return mUseHttps;
  }

  /**
   * Package-private so that the parsers can build an instance and fill it through the setters
   * below. Those setters skip the range check that create() applies.
   */
  PortInfo() {
  }

  void setHttpPort(int httpPort) {
    mHttpPort = httpPort;
  }

  void setHttpsPort(int httpsPort) {
    mHttpsPort = httpsPort;
  }

  void setUseHttps(boolean useHttps) {
    mUseHttps = useHttps;
  }
}
