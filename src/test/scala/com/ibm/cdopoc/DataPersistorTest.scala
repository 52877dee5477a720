/*
 * Tests both persistor jobs end to end, using an in-memory H2 database and a temporary folder that
 * holds the bucket. Each test seeds tables with sql, runs a job's main through run, which sets its
 * settings and clears them afterwards, and checks the result with json or rows.
 */
package com.ibm.cdopoc

import java.nio.file.{Files, Path}
import java.sql.DriverManager

import org.apache.spark.SparkContext
import org.apache.spark.sql.AnalysisException
import org.junit.Assert.{assertEquals, assertThrows}
import org.junit.Test

import scala.collection.JavaConverters._

class DataPersistorTest {
  /**
   * JUnit builds a new instance for each test, so each test gets its own folder and, through the
   * folder's name, its own database.
   */
  val folder: Path = Files.createTempDirectory("cos")
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after sql and rows close their
   * connections.
   */
  val url = "jdbc:h2:mem:" + folder.getFileName + ";DB_CLOSE_DELAY=-1"

  def sql(statements: String*): Unit = {
    val connection = DriverManager.getConnection(url, "sa", "")
    try statements.foreach(connection.createStatement().execute(_)) finally connection.close()
  }

  def rows(table: String): List[String] = {
    val connection = DriverManager.getConnection(url, "sa", "")
    try {
      val result = connection.createStatement().executeQuery("SELECT * FROM " + table + " ORDER BY ID")
      // Each row becomes its first two columns joined by a space; for example, (1, 'a') gives "1
      // a".
      Iterator.continually(result).takeWhile(_.next()).map(r => r.getLong(1) + " " + r.getString(2)).toList
    } finally connection.close()
  }

  // Runs a job's main with its settings given as spark.* system properties, as spark-submit's --conf would.
  def run(job: Array[String] => Unit, settings: (String, String)*): Unit = {
    val all = Seq("master" -> "local[1]", "DATABASE_URL" -> url, "DATABASE_USERNAME" -> "sa", "DATABASE_PASSWORD" -> "",
      "DATABASE_DRIVERS" -> "org.h2.Driver", "COS_API_KEY" -> "key", "COS_SERVICE_ID" -> "id",
      "COS_ENDPOINT" -> folder.toUri.toString, "COS_BUCKET" -> "bucket", "hadoop.fs.cos.impl.disable.cache" -> "true") ++ settings
    // SparkConf reads spark.* system properties by default, so master becomes
    // spark.master=local[1], and spark.hadoop.* entries go into the Hadoop configuration.
    all.foreach { case (key, value) => System.setProperty("spark." + key, value) }
    try job(Array()) finally {
      // Stopping the context lets the next run build a fresh one from its own settings, and
      // clearing the properties keeps them out of later tests.
      SparkContext.getOrCreate().stop()
      all.foreach { case (key, _) => System.clearProperty("spark." + key) }
    }
  }

  /**
   * Reads every part- file in the output directory into one set, so line order across partitions
   * doesn't matter.
   */
  def json(name: String): Set[String] =
    Files.list(folder.resolve("bucket").resolve(name)).iterator.asScala
      .filter(_.getFileName.toString.startsWith("part-")).flatMap(Files.readAllLines(_).asScala).toSet

  @Test def db2cosWritesTheTableAsJsonAndReplacesItOnTheNextRun(): Unit = {
    sql("CREATE TABLE SRC(ID INT, NAME VARCHAR(20))", "INSERT INTO SRC VALUES (1, 'a'), (2, 'b')")
    run(DataPersistorDB2COS.main, "DATABASE_TABLE" -> "SRC", "COS_OUTPUT_FILENAME" -> "out")
    assertEquals(Set("""{"ID":1,"NAME":"a"}""", """{"ID":2,"NAME":"b"}"""), json("out"))
    sql("DELETE FROM SRC WHERE ID = 1")
    run(DataPersistorDB2COS.main, "DATABASE_TABLE" -> "SRC", "COS_OUTPUT_FILENAME" -> "out")
    // The second run's output holds only row 2, so the output is replaced, not appended to.
    assertEquals(Set("""{"ID":2,"NAME":"b"}"""), json("out"))
  }

  @Test def cos2db2AppendsTheFileRowsToTheTable(): Unit = {
    sql("CREATE TABLE DST(ID BIGINT, NAME VARCHAR(20))", "INSERT INTO DST VALUES (0, 'x')")
    Files.createDirectories(folder.resolve("bucket"))
    Files.write(folder.resolve("bucket/in.json"), Seq("""{"ID":1,"NAME":"a"}""", """{"ID":2,"NAME":"b"}""").asJava)
    run(DataPersistorCOS2DB2.main, "DATABASE_TABLE" -> "DST", "COS_INPUT_FILENAME" -> "in.json")
    assertEquals(List("0 x", "1 a", "2 b"), rows("DST"))
  }

  @Test def cos2db2FailsOnAMissingFileAndLeavesTheTable(): Unit = {
    sql("CREATE TABLE DST(ID BIGINT, NAME VARCHAR(20))", "INSERT INTO DST VALUES (0, 'x')")
    assertThrows(classOf[AnalysisException],
      () => run(DataPersistorCOS2DB2.main, "DATABASE_TABLE" -> "DST", "COS_INPUT_FILENAME" -> "missing.json"))
    assertEquals(List("0 x"), rows("DST"))
  }
}
