package com.welvera.osgi.fw.update.impl;

import com.welvera.osgi.fw.update.exception.FileDownloaderError;
import com.welvera.osgi.fw.update.exception.FileDownloaderException;
import com.welvera.osgi.fw.update.exception.UpdateError;
import com.welvera.osgi.fw.update.exception.UpdateException;
import com.welvera.osgi.fw.update.utils.FileDownloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Provide functionality to update the framework, this component use {@link FileDownloader} to download file.
 * 
 * This component validate the downloaded file with the md5 checksum and move the file to the target folder.<br>
 * <br>
 * If there no error during the update process the method getUpdate return true.<br>
 * <br>
 * The update folders are  defined by the configuration properties  "updateadmin.downloadpath" and "updateadmin.installationpath" <br>
 * 
 * <ul>
 * <li>updateadmin.downloadpath</li>
 * <li> updateadmin.installationpath</li>
 * <li> welvera.authentication.enabled</li>
 * <li> welvera.authentication.login</li>
 * <li> welvera.authentication.password</li>
 * <li> welvera.encryption.trustallcertificates</li>
 * <li> updateadmin.downloadretrycount</li>
 * <li> updateadmin.downloadtimeout</li>
 * </ul>
 * 
 *
 */

public class UpdateDownloader {

    private FileDownloader downloadManager;
    private Boolean authEnabled;
    private String login;
    private String password;
    private Boolean trustAllCerts;
    private String downloadFolder;
    private String installationFolder;
    private int downloadRetryCount;
    private int readTimeout;

    private Logger logger = LoggerFactory.getLogger(getClass());

    private static final int BUFFER_MD5 = 2048;
    
    /**
     * Constructor, all  parameters must be present in the map.
     * The properties configuration is describe in the class description
     * @param properties The configuration properties, all properties must by set
     */
    public UpdateDownloader(Map<String, Object> properties) {
        readProperties(properties);

        logger.debug("UpdateDownloader: Constructor with downloadFolder:{0} and installationFolder:{1}",
                new Object[] { downloadFolder, installationFolder });

        createDownloadManager();
    }

    private void createDownloadManager() {
        if (authEnabled) {
            downloadManager = new FileDownloader(
                    login, password, trustAllCerts, readTimeout);
        } else {
        	 downloadManager = new FileDownloader(
        	 trustAllCerts, readTimeout);
        }
    }


    /**
     * Download the update, validate it and move the file to the installation folder
     * @param updateUrl The url of the update file, can't be null or empty.
     * @param md5 The md5 check sum of the file, the file md5 checksum must be equal you this value to pass the validation, if the parameter is null
     * or empty the md5 validation is skipped, otherwise an exception is throw if the md5  is invalid
     * @return true if no error has occurred
     * @throws UpdateException updata Error
     */
    public boolean getUpdate(String updateUrl, String md5)
            throws UpdateException {

        if(updateUrl == null || updateUrl.isEmpty()){
            throw new InvalidParameterException("the update url can not be null or empty.");
        }

        logger.debug("UpdateDownloader: GetUpdate Url:{0} md5:{1}", new Object[] { updateUrl, md5 });

        testParameters();
        File dwFile = null;

        logger.debug("UpdateDownloader:Before downloading file");
        dwFile = downloadFileLoop(updateUrl);

        // A variable to check if the operation is success or not
        boolean isAllSucceded = false;

        if (dwFile == null) {
        	logger.debug("UpdateDownloader: the downloaded file is null.");
        }else{
            logger.debug("UpdateDownloader:File Downloaded FileName:{0} ", dwFile);

            if(checkMd5(dwFile,md5)){
                logger.debug("UpdateDownloader:MD5 Validation Success");
                moveFileToInstallationFolder(dwFile);
                isAllSucceded = true;
                logger.debug("UpdateDownloader: End GetUpdate");
            }else{
                String err = "Error during file validation.";
                logger.error("UpdateDownloader: getUpdate failed" + err);
                throw new UpdateException(err);
            }
        }

        return isAllSucceded;
    }

    
    private File downloadFileLoop(String updateUrl) throws UpdateException{
        assert updateUrl != null && !updateUrl.isEmpty():"The upadte url can not be null or empty.";

        File dwFile = null;

        for(int i=0; i<=downloadRetryCount && dwFile==null; i++){
            logger.debug("UpdateDownloader: Download file, try number: {0}",i);
            try {
                dwFile = downloadFile(updateUrl);
            } catch (FileDownloaderException fe) {
                logger.error("UpdateDownloader: the download thread has been interrupted.", fe);
                throw new UpdateException(UpdateError.INTERRUPTED_THREAD,"UpdateDownloader: the download thread has been interrupted.");
            }
        }
        return dwFile;
    }
    
    private void testParameters() throws UpdateException {
        if (downloadManager == null || downloadFolder == null
                || installationFolder == null) {
            String err = "Error during GetUpdate, downloadManager or downFolder is not initialized";
            logger.error("UpdateDownloader: getUpdate failed" + err);
            throw new UpdateException(err);
        }
    }

    private File downloadFile(String updateUrl) throws FileDownloaderException{
        assert updateUrl != null && !updateUrl.isEmpty():"UpdateDownloader: The update url can not be null or empty";
        File dwFile = null;
        try {
            dwFile = downloadManager.download(updateUrl, downloadFolder, true);
        } catch (FileDownloaderException downloadException) {
            logger.error("UpdateDownloader: download file failed, url:{0}, error:{1}, message:{2}",
                    new String[]{updateUrl,downloadException.getError().name(), downloadException.getMessage()}, downloadException);

            if(downloadException.getError() == FileDownloaderError.INTERRUPTED_THREAD){
                throw downloadException;
            }
        }
        return dwFile;
    }

    private boolean checkMd5(File fileToValidate, String md5Checksum){
        assert fileToValidate != null:"UpdateDownloader: the file to validate can not be null.";
        boolean isFileValid = false;

        if (md5Checksum == null || md5Checksum.isEmpty()){
            isFileValid = true;
        }
        else if(validateMD5(fileToValidate, md5Checksum)){
            isFileValid = true;
        }else{
            if (fileToValidate.exists()) {
                fileToValidate.delete();
            }
            String err = "Error during validation of the MD5 Checksum";
            logger.error("UpdateDownloader:"+err);
        }

        return isFileValid;
    }

    private void moveFileToInstallationFolder(File fileToMove) throws UpdateException{
        assert fileToMove != null:"UpdateDownloader: the file to validate can not be null.";
        try {

            File installation = new File(installationFolder);
            if (installation.exists()) {
                FileUtils.cleanDirectory(installation);
            }
            logger.debug("UpdateDownloader:Moving downloaded file to installation folder");
            FileUtils.moveFileToDirectory(fileToMove, installation, true);

        } catch (IOException e) {
            if (fileToMove.exists()) {
                fileToMove.delete();
            }
            String err = "Error during move to installation folder";
            logger.error("UpdateDownloader:" + err, e);
            throw new UpdateException(err, e);
        }
    }

    /**
     * Download the update file and validate it without md5 checksum validation
     * @param updateUrl The url of the update file, can't be null or empty.
     * @return true if no error has occurred
     * @throws UpdateException update error
     */
    public boolean getUpdate(String updateUrl) throws UpdateException {
        logger.debug("UpdateDownloader: GetUpdate Url:{0}", updateUrl);
        return getUpdate(updateUrl, null);
    }

    /**
     * Method to check the MD5 Checksum of a given file
     * @param file The file you want to validate
     * @param md5Checksum The expected MD5 checksum, can't be null or empty
     * @return true if the calculated MD5 checksum matches the expected one
     */
    public boolean validateMD5(File file, String md5Checksum) {
    	logger.debug("UpdateDownloader:Before MD5 Validation");
        if (file == null) {
        	logger.error("The input file can not be null");
            throw new InvalidParameterException("The input file can not be null");
        }
        
        isMd5Valid(md5Checksum);

        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            byte[] bytesBuffer = new byte[BUFFER_MD5];
            int bytesRead = -1;

            while ((bytesRead = inputStream.read(bytesBuffer)) != -1) {
                digest.update(bytesBuffer, 0, bytesRead);
            }
            logger.debug("Before MD5 Digest");
            byte[] hashedBytes = digest.digest();
            logger.debug("After MD5 Digest");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < hashedBytes.length; i++) {
                sb.append(Integer.toString((hashedBytes[i] & 0xff) + 0x100,16).substring(1));
            }

            logger.debug("Calculated MD5 Checksum:{0}", sb.toString());
            return sb.toString().equalsIgnoreCase(md5Checksum);
        } catch (NoSuchAlgorithmException | IOException ex) {
                logger.debug("UpdateDownloader: md5 validation failed", ex);
        }

        return false;
    }
    
    private void isMd5Valid(String md5){
        if(md5 == null || md5.isEmpty()){
            logger.error("The md5 checksum can not be null or empty");
            throw new InvalidParameterException("The md5 checksum can not be null or empty");
        }
    }
    
    /**
     * This method must be called when the configuration is updated
     * @param properties The configuration properties
     */
    public void updateConfiguration(Map<String, Object> properties){
        readProperties(properties);
        createDownloadManager();
    }

    private void readProperties(Map<String, Object> properties){
        assert properties != null:"UpdateDownloader: The properties map is null";

        downloadFolder = (String) properties.get("updateadmin.downloadpath");
        installationFolder = (String) properties.get("updateadmin.installationpath");

        authEnabled = ((Boolean) properties.get("welvera.authentication.enabled")).booleanValue();
        login = (String) properties.get("welvera.authentication.login");
        password = (String) properties.get("welvera.authentication.password");
        trustAllCerts = ((Boolean) properties.get("welvera.encryption.trustallcertificates")).booleanValue();

        downloadRetryCount = (Integer) properties.get("updateadmin.downloadretrycount");
        readTimeout = (Integer) properties.get("updateadmin.downloadtimeout");
    }
}
