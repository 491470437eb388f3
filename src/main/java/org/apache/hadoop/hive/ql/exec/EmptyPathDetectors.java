/*
 * Chooses an emptiness detector from configuration. When the S3 query optimization flag is set it
 * returns the S3 detector; otherwise it returns one whose registry answers null for every path.
 */
package org.apache.hadoop.hive.ql.exec;

import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.plan.MapWork;

final class EmptyPathDetectors {
  private EmptyPathDetectors() {
    // Utility
  }

  public static EmptyPathDetector newDetector(Configuration conf) {
    if (S3Utilities.shouldOptimizeS3Query(conf)) {
      return S3EmptyPathDetector.newInstance();
    }
    return new DoNothingDetector();
  }

  private static final class DoNothingDetector implements EmptyPathDetector {

    @Override
    public EmptyPathRegistry detect(MapWork mapWork, Configuration conf)
        throws IOException {
      return new EmptyRegistry();
    }

    private static final class EmptyRegistry
        implements EmptyPathDetector.EmptyPathRegistry {
      @Nullable
      @Override
      public Boolean get(Path path) {
        // Null signals that emptiness was never determined, which differs from a definite false.
        return null;
      }
    }
  }
}
