// Stand-in for the Cloud Object Storage connector, which can't be had here: a Hadoop FileSystem
// that keeps cos://BUCKET.SERVICE/KEY as BUCKET/KEY under the local folder that the setting
// fs.cos.SERVICE.endpoint names as a file: URL. The API key and service id are not checked.
package com.ibm.stocator.fs

import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.viewfs.ViewFileSystemOverloadScheme

class ObjectStoreFileSystem extends ViewFileSystemOverloadScheme {
  override def initialize(uri: URI, conf: Configuration): Unit = {
    val Array(bucket, service) = uri.getHost.split("\\.", 2)
    val mounts = new Configuration(conf)
    mounts.set("fs.viewfs.mounttable." + uri.getHost + ".linkFallback", conf.get("fs.cos." + service + ".endpoint") + "/" + bucket)
    super.initialize(uri, mounts)
  }
}
