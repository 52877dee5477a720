/*
 * Shares one log4j logger, which is transient and lazy, so it is rebuilt after deserialization.
 */
package com.ibm.cdopoc

import org.apache.log4j.Logger

object LogHolder extends Serializable {
  @transient lazy val log: Logger = Logger.getLogger("com.ibm.cdopoc")
}
