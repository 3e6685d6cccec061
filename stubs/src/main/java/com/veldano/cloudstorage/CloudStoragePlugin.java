/*
 * Stand-in for the VeldaNo host's cloud storage plugin "VeldaNo-Cloudstorage" (the host is not
 * served by any registry). A local folder, set when the plugin is made, stands in for the bucket:
 * the S3, Google Storage and DigitalOcean listers list its files, and the upload service copies
 * files into it. Its property "streams.dir" names the local folder of the applications' streams.
 */
package com.veldano.cloudstorage;

import com.veldano.plugin.IPluginService;
import com.veldano.plugin.VeldaNoPlugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class CloudStoragePlugin extends VeldaNoPlugin {

	private static final Logger log = LoggerFactory.getLogger(CloudStoragePlugin.class);

	public static final String NAME = "VeldaNo-Cloudstorage";

	private final Path bucket;

	public CloudStoragePlugin(Path bucket, String streamsDir) {
		this.bucket = bucket;
		setProperty("streams.dir", streamsDir);
		BucketLister lister = new BucketLister();
		addService("S3BucketLister", lister);
		addService("GStorageBucketLister", lister);
		addService("DOBucketLister", lister);
		addService("BucketUploadService", new BucketUploadService());
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Lists every file of the bucket folder: handleResourceRequest({prefix, fileName}).
	 */
	class BucketLister implements IPluginService {

		public boolean handleRequest(Object[] params) {
			return false;
		}

		public List<Resource> handleResourceRequest(Object[] params) {
			try (Stream<Path> files = Files.walk(bucket)) {
				return files.filter(Files::isRegularFile).map(FileSystemResource::new).collect(Collectors.toList());
			} catch (IOException e) {
				log.warn("Bucket {} could not be listed", bucket, e);
				return List.of();
			}
		}

	}

	/**
	 * Copies files into the bucket under the stream's context: handleRequest({streamContext,
	 * List of Path}), true when all were copied.
	 */
	class BucketUploadService implements IPluginService {

		@SuppressWarnings("unchecked")
		public boolean handleRequest(Object[] params) {
			String context = params[0].toString().replaceFirst("^/", "");
			try {
				Path target = Files.createDirectories(bucket.resolve(context));
				for (Path file : (List<Path>) params[1]) {
					Files.copy(file, target.resolve(file.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
				}
				return true;
			} catch (IOException e) {
				log.warn("Upload to bucket {} failed", bucket, e);
				return false;
			}
		}

		public List<Resource> handleResourceRequest(Object[] params) {
			return List.of();
		}

	}

}
