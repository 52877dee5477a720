package com.ibm.cdopoc

import java.util.Properties

import org.apache.spark.sql._

object DataPersistorCOS2DB2 {
  def main(args: Array[String]) {

    LogHolder.log.setLevel(org.apache.log4j.Level.ALL)
    LogHolder.log.info("DataPersistorCOS2DB2 START ...")

    // COS2DB2 : implementation class for Cloud Object Storage Data Persistence (We use to push/put data from COS into DB2)

    val spark = SparkSession.builder.master("local[*]").getOrCreate()
    val sc = spark.sparkContext

    // SparkConf.get without a default throws NoSuchElementException for an unset key, so a missing
    // setting stops the job before any read.
    val DATABASE_URL = spark.sparkContext.getConf.get("spark.DATABASE_URL")
    val DATABASE_USERNAME = spark.sparkContext.getConf.get("spark.DATABASE_USERNAME")
    val DATABASE_PASSWORD = spark.sparkContext.getConf.get("spark.DATABASE_PASSWORD")
    val DATABASE_TABLE = spark.sparkContext.getConf.get("spark.DATABASE_TABLE")
    val DATABASE_DRIVERS = spark.sparkContext.getConf.get("spark.DATABASE_DRIVERS")

    LogHolder.log.info("DATABASE_URL : "+DATABASE_URL)
    LogHolder.log.info("DATABASE_USERNAME : "+DATABASE_USERNAME)
    LogHolder.log.info("DATABASE_TABLE : "+DATABASE_TABLE)
    LogHolder.log.info("DATABASE_DRIVERS : "+DATABASE_DRIVERS)

    val sqlContext = new org.apache.spark.sql.SQLContext(sc)

    LogHolder.log.info("Fetching schema for the database table ...")

    // load() asks the driver for the table's columns. The schema is logged but not applied to the
    // JSON read below.
    val mySchema = spark.read
      .format("jdbc")
      .option("url", DATABASE_URL)
      .option("dbtable", DATABASE_TABLE)
      .option("user", DATABASE_USERNAME)
      .option("driver", DATABASE_DRIVERS)
      .option("password", DATABASE_PASSWORD)
      .load().limit(1).schema

    LogHolder.log.info(mySchema)

    try {

      LogHolder.log.info("Fetching data from COS ...")

      LogHolder.log.info("Configuring stocator to connect to Cloud Object Storage ...")

      val cosApiKey = spark.sparkContext.getConf.get("spark.COS_API_KEY")
      val cosServiceId = spark.sparkContext.getConf.get("spark.COS_SERVICE_ID")
      val cosEndPoint = spark.sparkContext.getConf.get("spark.COS_ENDPOINT")
      val cosBucket = spark.sparkContext.getConf.get("spark.COS_BUCKET")
      val cosInputFilename = spark.sparkContext.getConf.get("spark.COS_INPUT_FILENAME")
      LogHolder.log.info("cosServiceId : "+cosServiceId)
      LogHolder.log.info("cosEndPoint : "+cosEndPoint)
      LogHolder.log.info("cosBucket : "+cosBucket)
      LogHolder.log.info("cosInputFilename : "+cosInputFilename)

      sc.hadoopConfiguration.set("fs.stocator.scheme.list", "cos")
      sc.hadoopConfiguration.set("fs.cos.impl", "com.ibm.stocator.fs.ObjectStoreFileSystem")
      sc.hadoopConfiguration.set("fs.stocator.cos.impl", "com.ibm.stocator.fs.cos.COSAPIClient")
      sc.hadoopConfiguration.set("fs.stocator.cos.scheme", "cos")
      sc.hadoopConfiguration.set("fs.cos.service.iam.api.key", cosApiKey)
      sc.hadoopConfiguration.set("fs.cos.service.iam.service.id", cosServiceId)
      sc.hadoopConfiguration.set("fs.cos.service.endpoint", cosEndPoint)

      LogHolder.log.info("fetching data from COS ...")
      val df = sqlContext.read.json("cos://" + cosBucket + ".service/" + cosInputFilename)
      df.show()

      // These properties repeat the credentials and driver used for the schema read, so the write
      // connects the same way.
      val prop = new Properties()
      prop.setProperty("user", DATABASE_USERNAME)
      prop.setProperty("password", DATABASE_PASSWORD)
      prop.setProperty("driver", DATABASE_DRIVERS)

      // Append inserts the rows into the existing table without dropping or truncating it.
      df.write
        .mode(org.apache.spark.sql.SaveMode.Append)
        .jdbc(DATABASE_URL, DATABASE_TABLE, prop)

      LogHolder.log.info("Written data to  ...." + DATABASE_TABLE)

      LogHolder.log.info("DONE ....")

    } catch {
      // Failures are logged and thrown on, so the job fails.
      case e: Exception => {
        e.printStackTrace()
        LogHolder.log.info(e.getMessage, e)
        throw e
      }
    }

  }
}
