package com.welvera.osgi.fw.update.impl;

import com.google.gson.Gson;
import com.welvera.osgi.fw.update.VersionInfo;
import com.welvera.osgi.fw.update.exception.FileDownloaderException;
import com.welvera.osgi.fw.update.utils.FileDownloader;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestReader {

    Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * the full url of the version information file
     */
    private String manifestUrl;
    /**
     * the file downloader
     */
    private FileDownloader fileDownloader;

    /**
     * the "enabled authentication" flag
     */
    private Boolean authEnabled;

    /**
     * The "login" config parameter
     */
    private String login;

    /**
     * The "password" config parameter
     */
    private String password;

    /**
     * The trust all certificates flag
     */
    private Boolean trustAllCerts;

    /**
     * The Gson serializer
     */
    private final Gson gsonSerializer = new Gson();

    /**
     * Initializes with configuration
     * @param conf - configuration parameters
     */
    public ManifestReader(Map<String, Object> conf) {
        logger.debug("ManifestReader: construtor called");
        // load the configuration
        readProperties(conf);
        createFileDownloader();
    }

    private void createFileDownloader() {
        // instantiate the file downloader itself (with authentication handling if needed)
        if (authEnabled) {
            fileDownloader = new FileDownloader(login, password, trustAllCerts);
        } else {
            fileDownloader = new FileDownloader(trustAllCerts);
        }
    }

    /**
     * Retrieves the manifest via http
     * @return the manifest contents
     */
    public VersionInfo getManifest() {
        logger.debug("ManifestReader: get manifest file at:{0}", manifestUrl);
        VersionInfo manifest = null;
        String manifestText = null;
        try {
            manifestText = fileDownloader.downloadAsText(manifestUrl);
        } catch (FileDownloaderException e) {
            logger.error("ManifestReader: download failed, error:{0}, message:{1}", new String[]{e.getError().name(), e.getMessage()}, e);
        }
        if (manifestText != null && !manifestText.isEmpty()) {
            manifest = gsonSerializer.fromJson(manifestText, VersionInfo.class);
        }
        return manifest;
    }

    /**
     * Updates configuration given the configuration parameter
     * @param conf - configuration parameters
     */
    public void updateConfiguration(Map<String, Object> conf) {
        readProperties(conf);
        createFileDownloader();
    }

    /**
     * Read and track configuration parameters
     * @param conf - read configuration parameters
     */
    private void readProperties(Map<String, Object> conf) {
        assert conf != null : "ManifestReader: The properties map is null";
        // read the properties
        String baseUrl = (String) conf.get("updateadmin.httpbaseurl");
        String productName = (String) conf.get("model.name");
        String manifestName = (String) conf.get("updateadmin.manifestname");
        authEnabled = ((Boolean) conf.get("welvera.authentication.enabled")).booleanValue();
        login = (String) conf.get("welvera.authentication.login");
        password = (String) conf.get("welvera.authentication.password");
        trustAllCerts = ((Boolean) conf.get("welvera.encryption.trustallcertificates")).booleanValue();
        // build the manifest url
        manifestUrl = baseUrl + productName + '/' + manifestName ;
        logger.debug("ManifestReader: manifest url:{0}", manifestUrl);
    }
}
