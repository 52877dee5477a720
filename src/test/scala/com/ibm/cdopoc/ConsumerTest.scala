/*
 * Checks that a Consumer's JAAS setting ends with the username and then the password, and that its
 * parameters can build a KafkaConsumer without error.
 */
package com.ibm.cdopoc

import org.apache.kafka.clients.consumer.KafkaConsumer
import org.junit.Assert.assertTrue
import org.junit.Test

import scala.collection.JavaConverters._

class ConsumerTest {
  @Test def paramsMakeASaslSslConsumerWithUsernameThenPassword(): Unit = {
    val consumer = new Consumer("user", "secret", "localhost:9093", "group")
    assertTrue(consumer.jaasConfig.endsWith(""" required username="user" password="secret";"""))
    new KafkaConsumer[String, String](consumer.kafkaParams.asJava).close()
  }
}
