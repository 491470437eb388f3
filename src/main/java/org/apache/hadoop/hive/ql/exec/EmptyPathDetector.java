/*
 * Contract for scanning a map plan's input paths once, then answering per-path emptiness queries
 * with true, false or null when unknown.
 */
package org.apache.hadoop.hive.ql.exec;

import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.plan.MapWork;

public interface EmptyPathDetector {

  EmptyPathRegistry detect(MapWork mapWork, Configuration conf)
      throws IOException;

  interface EmptyPathRegistry {
    @Nullable
    Boolean get(Path path);
  }
}
