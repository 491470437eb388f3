/*
 * Finds empty S3 partition directories of a map plan with one listing per parent directory rather
 * than one per partition. detect collects the S3 input paths read by at least one partitioned
 * alias and reduces them to their parent directories. It passes those parents to a fetcher that
 * returns their empty subdirectories, then wraps both sets in a registry. The registry answers
 * only for paths whose parent was fetched and returns null for all others. The default fetcher
 * calls a getEmptySubDirPaths(Path) method looked up by reflection on the concrete FileSystem
 * class, so it fails at runtime if that class does not declare it.
 */
package org.apache.hadoop.hive.ql.exec;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.plan.MapWork;

final class S3EmptyPathDetector implements EmptyPathDetector {

  private static final Log LOG = LogFactory.getLog(S3EmptyPathDetector.class);

  /**
   * Source of the empty-subdirectory sets; newInstance wires in the reflective default, while the
   * package-visible constructor accepts any implementation.
   */
  private final EmptySubDirectoryFetcher emptySubDirectoryFetcher;

  @VisibleForTesting
  S3EmptyPathDetector(EmptySubDirectoryFetcher emptySubDirectoryFetcher) {
    this.emptySubDirectoryFetcher = emptySubDirectoryFetcher;
  }

  public static S3EmptyPathDetector newInstance() {
    return new S3EmptyPathDetector(new DefaultEmptySubDirectoryFetcher());
  }

  @Override
  public EmptyPathDetector.EmptyPathRegistry detect(MapWork mapWork,
                                                    Configuration conf)
      throws IOException {
    Set<Path> partitionS3Paths = collectPartitionS3Paths(mapWork);
    Set<Path> parentPartitionS3Paths = getParents(partitionS3Paths);
    Set<Path> emptyPartitionS3Paths =
        emptySubDirectoryFetcher.fetch(parentPartitionS3Paths, conf);
    return new S3EmptyPathRegistry(parentPartitionS3Paths,
        emptyPartitionS3Paths);
  }

  private static final class S3EmptyPathRegistry
      implements EmptyPathDetector.EmptyPathRegistry {

    private final Set<Path> parentPartitionS3Paths;

    private final Set<Path> emptyPartitionS3Paths;

    private S3EmptyPathRegistry(Set<Path> parentPartitionS3Paths,
                                Set<Path> emptyPartitionS3Paths) {
      this.parentPartitionS3Paths = parentPartitionS3Paths;
      this.emptyPartitionS3Paths = emptyPartitionS3Paths;
    }

    @Nullable
    @Override
    public Boolean get(Path path) {
      if (didFetchParent(path)) {
        return emptyPartitionS3Paths.contains(path);
      }
      return null;
    }

    private boolean didFetchParent(Path path) {
      return parentPartitionS3Paths.contains(path.getParent());
    }
  }

  private static final class DefaultEmptySubDirectoryFetcher
      implements EmptySubDirectoryFetcher {
    @Override
    public Set<Path> fetch(Set<Path> parents, Configuration conf)
        throws IOException {
      Set<Path> emptySubDirPaths = new HashSet<>();
      // Results from all parents merge into one set; an IOException from getFileSystem aborts the
      // whole fetch.
      for (Path parent : parents) {
        FileSystem fs = parent.getFileSystem(conf);
        emptySubDirPaths.addAll(Arrays.asList(getEmptySubDirPaths(fs, parent)));
      }
      return emptySubDirPaths;
    }

    private  static Path[] getEmptySubDirPaths(FileSystem fs, Path parent) {
      Class<?> fsClass = fs.getClass();
      LOG.info("FS class name : " + fsClass.getSimpleName());
      Class[] typeParams = {Path.class};
      try {
        // getDeclaredMethod sees only methods declared on the exact runtime class, not inherited
        // ones.
        Method getEmptySubDirPathsMethod =
            fsClass.getDeclaredMethod("getEmptySubDirPaths", typeParams);
        return (Path[])
            getEmptySubDirPathsMethod.invoke(fs, parent);
      } catch (NoSuchMethodException e) {
        LOG.error("getEmptySubDirPaths() not found  in "
            + fsClass.getSimpleName(), e);
        throw new RuntimeException(e);
      } catch (IllegalAccessException e) {
        LOG.error("getEmptySubDirPaths() cannot be accessed in "
            + fsClass.getSimpleName(), e);
        throw new RuntimeException(e);
      } catch (IllegalArgumentException e) {
        LOG.error("getEmptySubDirPaths() called with wrong arguments in "
            + fsClass.getSimpleName(), e);
        throw new RuntimeException(e);
      } catch (InvocationTargetException e) {
        LOG.error("getEmptySubDirPaths() threw an exception on being invoked in "
            + fsClass.getSimpleName(), e);
        throw new RuntimeException(e);
      }
    }
  }

  @VisibleForTesting
  interface EmptySubDirectoryFetcher {
    Set<Path> fetch(Set<Path> parents, Configuration conf) throws IOException;
  }

  private static Set<Path> collectPartitionS3Paths(MapWork mapWork) {
    Set<Path> partitionedS3Paths = new HashSet<>();
    for (String pathString : mapWork.getPathToAliases().keySet()) {
      Path path = new Path(pathString);
      // Non-S3 paths are skipped, so in a mixed plan only the S3 inputs take part.
      if (!S3Utilities.isS3(path.toUri())) {
        continue;
      }
      // Only paths read by at least one partitioned alias qualify; the rest are logged and
      // dropped.
      if (isPathUsedInPartition(mapWork, pathString)) {
        partitionedS3Paths.add(path);
      } else {
        LOG.info("Detected path unused in any partitions: " + pathString);
      }
    }
    return partitionedS3Paths;
  }

  private static boolean isPathUsedInPartition(MapWork mapWork, String path) {
    // Expects every alias of the path to have an entry in aliasToPartnInfo; a missing one raises
    // NullPointerException.
    for (String alias : mapWork.getPathToAliases().get(path)) {
      if (mapWork.getAliasToPartnInfo().get(alias).isPartitioned()) {
        return true;
      }
    }
    return false;
  }

  private static Set<Path> getParents(Set<Path> paths) {
    Set<Path> parents = new HashSet<>();
    for (Path path : paths) {
      Path parent = path.getParent();
      // A root path has no parent and is skipped, which is why lookups for it return null.
      if (parent != null) {
        parents.add(parent);
      }
    }
    return parents;
  }
}
