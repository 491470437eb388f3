/*
 * Helpers for Hive jobs that read and write S3 paths, identified by URI schemes beginning with
 * "s3". The class deletes paths and temporary spec directories, names output files with a
 * per-query prefix, removes files left by other queries from dynamic-partition directories, and
 * adds missing bucket files. S3Cache toggles a filesystem's cache through enableCache and
 * disableCache methods called by reflection. Other helpers extract the first key=value path
 * segment, detect insert-overwrite targets on S3, compare URI hosts and read the S3 optimization
 * flag.
 */
package org.apache.hadoop.hive.ql.exec;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.HiveStatsUtils;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.metadata.Table;
import org.apache.hadoop.hive.ql.parse.QB;
import org.apache.hadoop.hive.ql.plan.DynamicPartitionCtx;
import org.apache.hadoop.hive.ql.plan.FileSinkDesc;
import org.apache.hadoop.mapred.Reporter;

public class S3Utilities {
  private static final Log LOG = LogFactory.getLog(S3Utilities.class.getName());
  /**
   * Matches from the first name=value segment to the end of the string, because the trailing .*
   * takes everything after it.
   */
  private static final Pattern pat = Pattern.compile("([^/]+)=([^/]+).*");

  public static boolean isS3(URI uri) {
    return isS3(uri.getScheme());
  }

  public static boolean isS3(String scheme) {
    // The check is a prefix match, so s3, s3n and s3a all count; a null scheme, as in a relative
    // path, does not.
    return scheme != null && scheme.startsWith("s3");
  }

  public static void delete(URI s3Uri, Configuration conf) throws IOException {
    Path path = new Path(s3Uri);
    FileSystem fs = path.getFileSystem(conf);
    fs.delete(path, true);
  }

  public static void deleteTmpSpecPath(Path specPath, Configuration conf)
      throws IOException {
    delete(new Path(specPath.getParent(), "_tmp." + specPath.getName()).toUri(), conf);
  }

  public static String getS3FileName(String taskIdAttemptId, String queryId) {
    //Trim off _attemptId from the file name
    int attemptIdIndex = taskIdAttemptId.lastIndexOf("_");

    String taskId = attemptIdIndex != -1 ? taskIdAttemptId
        .substring(0, attemptIdIndex) : taskIdAttemptId;
    if (queryId != null && !queryId.isEmpty()) {
      return queryId + "-" + taskId;
    } else {
      return taskId;
    }
  }

  private static void reportProgress(Reporter reporter) {
    if (reporter != null) {
      reporter.progress();
    }
  }

  public static void cleanS3Directory(Path path,
      FileSystem fs,
      String queryId,
      Reporter reporter) throws IOException {
    if (!isS3(path.toUri())) {
      throw new RuntimeException("When trying to deleting old files from s3, path "
          + path
          + " is given but it doesn't look like an s3 directory");
    }

    // The query id is the prefix that marks files to keep, so it must be present.
    if (queryId == null || queryId.isEmpty()) {
      throw new RuntimeException("Query id not specified in the dynamic partitioning context");
    }

    LOG.info("The query id is: " + queryId);

    FileStatus[] fss = null;
    try {
      // A missing directory leaves fss null, and the method returns without deleting anything.
      fss = fs.listStatus(path);
    } catch (FileNotFoundException e) {
      /* Ignore if directory is not there */
    }

    reportProgress(reporter);

    if (fss != null) {
      for (FileStatus fStatus : fss) {
        // Only files lacking the query-id prefix are deleted, and subdirectories are kept. With id
        // q1, q1-task_0001 stays while task_0000 from another run is removed.
        if (!fStatus.isDir() && !fStatus.getPath().getName().startsWith(queryId)) {
          LOG.info("Delete old s3 path "
              + fStatus.getPath()
              + " before writing into dynamic partition directory");
          try {
            fs.delete(fStatus.getPath(), true);
          } catch (IOException ioe) {
            String appendedMessage = ioe.getMessage()
                + "(All Files prefixed with "
                + queryId
                + "are the result of current query, others should be deleted manually)";
            // Rewraps the failure with a note that files carrying the query prefix belong to this
            // query.
            throw new IOException(appendedMessage, ioe);
          }
          reportProgress(reporter);
        }
      }
    }
  }

  /**
   * Enables caching on construction and disables it on close, so every instance needs a matching
   * close; a null or non-S3 filesystem makes both calls no-ops.
   */
  public static class S3Cache implements Closeable {
    private FileSystem fs;
    public S3Cache(FileSystem fs) {
      this.fs = fs;
      enable();
    }

    @Override
    public void close() throws IOException {
      disable();
    }

    private void enable() {
      switchCache(true);
    }

    private void disable() {
      switchCache(false);
    }

    private void switchCache(boolean enable) {
      if (fs == null || !S3Utilities.isS3(fs.getUri())) {
        return;
      }
      String switchFlag = enable ? "enableCache" : "disableCache";
      Class fsClass = fs.getClass();
      LOG.info("FS class name : " + fsClass.getSimpleName());
      Class[] noparams = new Class[0];
      try {
        // Looked up on the concrete class only, so a subclass that merely inherits the method
        // fails with NoSuchMethodException.
        Method cacheMethod = fsClass.getDeclaredMethod(switchFlag, noparams);
        // A null argument array is accepted when the method takes no parameters.
        cacheMethod.invoke(fs, (Object[]) null);
        LOG.info("S3 cache " + (enable ? "enabled" : "disabled"));
      } catch (NoSuchMethodException noSuchMethodException) {
        LOG.error(switchFlag + "() not found  in "
            + fsClass.getSimpleName(), noSuchMethodException);
        throw new RuntimeException(noSuchMethodException);
      } catch (IllegalAccessException illegalAccessException) {
        LOG.error(switchFlag + "() cannot be accessed in "
            + fsClass.getSimpleName(), illegalAccessException);
        throw new RuntimeException(illegalAccessException);
      } catch (IllegalArgumentException illegalArgumentException) {
        LOG.error(switchFlag + "() called with wrong arguments in "
            + fsClass.getSimpleName(), illegalArgumentException);
        throw new RuntimeException(illegalArgumentException);
      } catch (InvocationTargetException invocationTargetException) {
        LOG.error(switchFlag + "() threw an exception on being invoked in "
            + fsClass.getSimpleName(), invocationTargetException);
        throw new RuntimeException(invocationTargetException);
      }
    }
  }

  public static void ensureBucketingOnS3Path(Configuration hconf,
      Path specPath,
      DynamicPartitionCtx dpCtx,
      String queryId,
      FileSinkDesc conf, Reporter reporter)
      throws HiveException, IOException {
    // Missing bucket files are created so each partition directory holds the expected number of
    // buckets.
    ArrayList<String> emptyBuckets = S3Utilities.findEmptyBuckets(hconf, specPath.toString(), dpCtx, queryId);
    if (!emptyBuckets.isEmpty()) {
      Utilities.createEmptyBuckets(hconf, emptyBuckets, conf, reporter);
    }
  }

  private static ArrayList<String> findEmptyBuckets(Configuration hconf,
      String path,
      DynamicPartitionCtx dpCtx,
      String queryId) throws HiveException, IOException {
    Path specPath = new Path(path);
    URI s3Uri = specPath.toUri();
    if (!S3Utilities.isS3(s3Uri)) {
      throw new HiveException("Invalid s3 url: " + s3Uri);
    }
    FileSystem fs = specPath.getFileSystem(hconf);
    ArrayList<String> result = new ArrayList<>();
    // With no dynamic-partition context or with zero buckets, no paths are reported.
    if (dpCtx != null && dpCtx.getNumBuckets() > 0) {
      int numDP = dpCtx.getNumDPCols();
      // Lists the directories numDP levels below specPath, one per dynamic partition.
      FileStatus[] parts = HiveStatsUtils.getFileStatusRecurse(specPath, numDP, fs);
      for (FileStatus part : parts) {
        LOG.info("Processing part for buckets: " + part.getPath().toUri().toString());
        FileStatus[] items = fs.listStatus(part.getPath());
        if (items != null && items.length > 0) {
          // The first file's task id is the template for every expected bucket id; an empty
          // partition directory is skipped entirely.
          String taskId = Utilities.getTaskIdFromFilename(items[0].getPath().getName());
          Set<String> taskIdsCreated = new HashSet<>();
          for (FileStatus item : items) {
            taskIdsCreated.add(Utilities.getTaskIdFromFilename(item.getPath().getName()));
            LOG.info("Existing bucket: " + item.getPath().toUri().toString());
          }

          // Example: with 4 buckets and files present for buckets 0 and 2, the ids built for j=1
          // and j=3 are absent, so their paths are added.
          for (int j = 0; j < dpCtx.getNumBuckets(); j++) {
            String expectedTaskId = Utilities.replaceTaskId(taskId, j);
            if (!taskIdsCreated.contains(expectedTaskId)) {
              String fileId = expectedTaskId;
              // Here the name is the first existing file name with its task id replaced, not the
              // bare task id.
              if (S3Utilities.isS3(specPath.toUri()) && dpCtx != null && queryId != null) {
                fileId = Utilities.replaceTaskIdFromFilename(items[0].getPath().getName(), j);
              }
              String pathToAdd = new Path(part.getPath(), fileId).toUri().toString();
              result.add(pathToAdd);
              LOG.info("Added path for empty bucket: " + pathToAdd);
            }
          }
        }
      }
    }
    return result;
  }

  public static String getDynPartDir(Path path) {
    // An empty string is returned when no segment has the name=value form.
    String match = "";
    Matcher matcher = pat.matcher(path.toString());
    if (matcher.find()) {
      match = matcher.group();
    }
    return match;
  }

  public static boolean isInsertOverwriteOnS3(QB qb,
      Path dest_path,
      Table dest_tab) {
    // A non-S3 destination never counts; a null table counts as overwrite, and otherwise overwrite
    // means the statement is not INSERT INTO that table.
    if (S3Utilities.isS3(dest_path.toUri())) {
      if (dest_tab == null) {
        return true;
      } else {
        return !qb.getParseInfo().isInsertIntoTable(dest_tab.getDbName(), dest_tab.getTableName());
      }
    }
    return false;
  }

  public static String createQueryId() {
    return UUID.randomUUID().toString();
  }

  public static boolean isFileInDifferentFS(URI uri1, URI uri2) {
    String uri1Host = uri1.getHost();
    String uri2Host = uri2.getHost();

    // Compares hosts only, ignoring scheme and port; two hostless URIs count as the same
    // filesystem, while a hostless URI and one with a host count as different.
    if (uri1Host != null) {
      return !uri1Host.equals(uri2Host);
    } else if (uri2Host != null) {
      return !uri2Host.equals(uri1Host);
    } else {
      return false;
    }
  }

  public static boolean shouldOptimizeS3Query(Configuration conf) {
    HiveConf.ConfVars var = HiveConf.ConfVars.HIVE_OPTIMIZE_S3_QUERY;
    // Falls back to the HiveConf default when the key is unset.
    return conf.getBoolean(var.varname, var.defaultBoolVal);
  }
}
