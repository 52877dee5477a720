/*
 * Spark job that copies a whole database table over JDBC into Cloud Object Storage as JSON. It
 * builds a SparkContext, then a SparkSession that reuses it. Connection settings are read from
 * spark.* configuration keys, and stocator is registered for the cos scheme before the output path
 * is overwritten. Progress lines carry epoch-millisecond timestamps, so phase times can be read
 * from the log.
 */
package com.ibm.cdopoc

import java.util.Date

import org.apache.spark.sql.{SaveMode, SparkSession}
import org.apache.spark.{SparkConf, SparkContext}

object DataPersistorDB2COS {
  def main(args: Array[String]) {
    // DBFlex2COS : We use this to push/put data from a DBMS like DB2/Postgres/Oracle into Cloud Object Storage

    println("... START ... " + (new Date()))
    // Allows up to 300 fields in plan and schema strings before Spark truncates them.
    val conf = new SparkConf().setAppName("cppm poc DBFlex2COS").set("spark.debug.maxToStringFields", "300")
    val sc = new SparkContext(conf)
    println("==>> Created SparkContext ... epoc="+System.currentTimeMillis())

    // getOrCreate reuses the SparkContext built above rather than starting a second one.
    val sparkSession = SparkSession.builder().config(conf).appName("spark session DBFlex2COS").getOrCreate()
    println("==>> Created SparkSession ... epoc="+System.currentTimeMillis())

    val DATABASE_URL = sparkSession.sparkContext.getConf.get("spark.DATABASE_URL")
    val DATABASE_USERNAME = sparkSession.sparkContext.getConf.get("spark.DATABASE_USERNAME")
    val DATABASE_PASSWORD = sparkSession.sparkContext.getConf.get("spark.DATABASE_PASSWORD")
    val DATABASE_TABLE = sparkSession.sparkContext.getConf.get("spark.DATABASE_TABLE")
    val DATABASE_DRIVERS = sparkSession.sparkContext.getConf.get("spark.DATABASE_DRIVERS")

    println("==>> Before Fetching all records from the database ... epoc="+System.currentTimeMillis())
    // load() only resolves the schema; rows are fetched when the write runs. The "After Fetching"
    // timestamp therefore marks the schema lookup, not the data transfer. With no partitioning
    // options, Spark reads the table in one partition.
    val df = sparkSession.read.format("jdbc")
      .option("encoding", "UTF-8")
      .option("url", DATABASE_URL)
      .option("dbtable", DATABASE_TABLE)
      .option("user", DATABASE_USERNAME)
      .option("password", DATABASE_PASSWORD)
      .option("driver", DATABASE_DRIVERS)
      .load()

    println("==>> After Fetching all records from the database ... epoc="+System.currentTimeMillis())

    val cosApiKey = sparkSession.sparkContext.getConf.get("spark.COS_API_KEY")
    val cosServiceId = sparkSession.sparkContext.getConf.get("spark.COS_SERVICE_ID")
    val cosEndPoint = sparkSession.sparkContext.getConf.get("spark.COS_ENDPOINT")
    val cosBucket = sparkSession.sparkContext.getConf.get("spark.COS_BUCKET")
    val cosOutputFilename = sparkSession.sparkContext.getConf.get("spark.COS_OUTPUT_FILENAME")

    sparkSession.sparkContext.hadoopConfiguration.set("fs.stocator.scheme.list", "cos")
    sparkSession.sparkContext.hadoopConfiguration.set("fs.cos.impl", "com.ibm.stocator.fs.ObjectStoreFileSystem")
    sparkSession.sparkContext.hadoopConfiguration.set("fs.stocator.cos.impl", "com.ibm.stocator.fs.cos.COSAPIClient")
    sparkSession.sparkContext.hadoopConfiguration.set("fs.stocator.cos.scheme", "cos")
    sparkSession.sparkContext.hadoopConfiguration.set("fs.cos.service.iam.api.key", cosApiKey)
    sparkSession.sparkContext.hadoopConfiguration.set("fs.cos.service.iam.service.id", cosServiceId)
    sparkSession.sparkContext.hadoopConfiguration.set("fs.cos.service.endpoint", cosEndPoint)

    // Overwrite removes anything already at the output path. Spark writes a directory named by
    // COS_OUTPUT_FILENAME, holding one part file per partition.
    println("==>> Before pushing data to COS ... epoc="+System.currentTimeMillis())

    // insert to cos
    df.write.mode(SaveMode.Overwrite).json("cos://" + cosBucket + ".service/" + cosOutputFilename)

    println("==>> After pushing data to COS ... epoc="+System.currentTimeMillis())

    println("... DONE .... " + (new Date()))

  }
}
