package com.ibm.cdopoc

import java.time.Duration
import java.util.Collections

import org.apache.kafka.clients.consumer.KafkaConsumer

import scala.collection.JavaConverters._

// Example: polls a topic once, for up to ten seconds, with a Consumer's params and prints each record.
// Arguments: username password brokers groupId topic
object ConsumerExample {
  def main(args: Array[String]) {
    val Array(username, password, brokers, groupId, topic) = args
    val consumer = new KafkaConsumer[String, String](new Consumer(username, password, brokers, groupId).kafkaParams.asJava)
    try {
      consumer.subscribe(Collections.singletonList(topic))
      consumer.poll(Duration.ofSeconds(10)).asScala.foreach(record => println(record.key + " : " + record.value))
    } finally consumer.close()
  }
}
