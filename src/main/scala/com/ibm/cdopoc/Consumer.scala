/*
 * Builds Kafka consumer settings from SASL credentials, a broker list and a consumer group id, and
 * logs those inputs with the password masked. The result is held in kafkaParams: string keys and
 * values, reading from the earliest offset when the group has none stored, auto-commit off, over
 * SASL_SSL.
 */
package com.ibm.cdopoc

import kafka.utils.Logging
import org.apache.kafka.common.serialization.StringDeserializer

@SerialVersionUID(100L)
class Consumer(val sasl_username: String, val sasl_password: String, val brokers: String, val groupId: String) extends Logging {
  LogHolder.log.info("MH_USERNAME : "+sasl_username)
  LogHolder.log.info("sasl_password : ****")
  LogHolder.log.info("brokers : "+brokers)
  LogHolder.log.info("groupId : "+groupId)

  val jaasTemplate = """org.apache.kafka.common.security.scram.ScramLoginModule required username="%s" password="%s";"""
  /**
   * The username fills the first %s and the password the second, giving the one-line JAAS entry
   * passed as sasl.jaas.config.
   */
  val jaasConfig = String.format(jaasTemplate, sasl_username, sasl_password)

  /**
   * With auto-commit off, offsets are stored only if whoever uses this map commits them.
   */
  val kafkaParams = Map[String, Object](
    "bootstrap.servers" -> brokers,
    "key.deserializer" -> classOf[StringDeserializer].getCanonicalName,
    "value.deserializer" -> classOf[StringDeserializer].getCanonicalName,
    "group.id" -> groupId,
    "auto.offset.reset" -> "earliest",
    "enable.auto.commit" -> (false: java.lang.Boolean),
    "security.protocol" -> "SASL_SSL",
    "sasl.mechanism" -> "PLAIN",
    "sasl.jaas.config" -> jaasConfig
  )
}
