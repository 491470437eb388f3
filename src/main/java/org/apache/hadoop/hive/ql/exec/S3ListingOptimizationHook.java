/*
 * Brackets an input-listing phase with the S3 filesystem's cache. When the optimization flag is
 * set and an S3 path exists, begin enables the cache on the first S3 path's filesystem and returns
 * the paths sorted; end then disables it. Otherwise begin returns the paths unchanged and end does
 * nothing. Only the first S3 path's filesystem gets the cache.
 */
package org.apache.hadoop.hive.ql.exec;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class S3ListingOptimizationHook {
	private static final Log LOG = LogFactory
	    .getLog(S3ListingOptimizationHook.class);

	private final Configuration config;
	private S3Utilities.S3Cache cache;

	public S3ListingOptimizationHook(Configuration config) {
		this.config = config;
		cache = null;
	}

	public Path[] begin(Path[] paths) throws IOException {
		Path firstS3InputPath = getFirstS3InputPath(paths);
		if (!S3Utilities.shouldOptimizeS3Query(config) || firstS3InputPath == null) {
			return paths;
		}
		FileSystem fs = firstS3InputPath.getFileSystem(config);
		LOG.info("Beginning S3 Listing Optimization.");
		cache = new S3Utilities.S3Cache(fs);
		return Utilities.sortPaths(paths);
	}

	public void end() throws IOException {
		if (cache != null) {
			LOG.info("Ending S3 Listing Optimization.");
			cache.close();
		}
	}

	private Path getFirstS3InputPath(Path[] paths) {
		for (Path path : paths) {
			if (S3Utilities.isS3(path.toUri())) {
				return path;
			}
		}
		return null;
	}
}
