/*
 * Holds the error message keys of the discovery detection service and static factories that pair a
 * key with its localization parameters in a Message. Every factory except the seed-data one takes
 * one argument and wraps it in a single-element array, while the seed-data message has no
 * parameters. Turning a key into localized text is left to whatever code consumes the Message.
 */
package com.valtarex.taf.plugin.discovery.util;

/**
 * Utility to generate messages by message key and parameters.
 */
public class MessageUtil {

    /**
     * All keys share the taf-plugin-discovery-detection.service.error. prefix, and each is the
     * value getKey returns for the matching factory.
     */
    public static final String SERVICE_ERROR_FAILURE = "taf-plugin-discovery-detection.service.error.failure";
    public static final String SERVICE_ERROR_INVALID_SOURCE_OBJECT = "taf-plugin-discovery-detection.service.error.invalid-source-object";
    public static final String SERVICE_ERROR_INVALID_TARGET_OBJECT = "taf-plugin-discovery-detection.service.error.invalid-target-object";
    public static final String SERVICE_ERROR_SERVICE_DOES_NOT_HAVE_PATH = "taf-plugin-discovery-detection.service.error.service-does-not-have-path";
    public static final String SERVICE_ERROR_SEED_DATA_NOT_SAVED_SUCCESSFULLY = "taf-plugin-discovery-detection.service.error.seed-data-not-saved-successfully";
    public static final String SERVICE_ERROR_SERVICE_NOT_EXPOSED_FOR_TYPE = "taf-plugin-discovery-detection.service.error.service-not-exposed-for-type";
    public static final String SERVICE_ERROR_UNABLE_TO_GET_DOMAIN_SERVICE_FOR_PATH = "taf-plugin-discovery-detection.service.error.unable-to-get-domain-service-for-path";


    private MessageUtil() {
        // this class is never instantiate since all methods are static
    }
    /**
    * Retrieve message with key taf-plugin-discovery-detection.service.error.failure
    */
    public static final Message serviceErrorFailure(Object arg0) {
        // The argument becomes parameter 0: serviceErrorFailure(x) yields key
        // SERVICE_ERROR_FAILURE with parameters [x], and a null argument still gives a one-element
        // array.
        return new Message(SERVICE_ERROR_FAILURE, new Object[]{arg0});
    }
    /**
    * Retrieve message with key taf-plugin-discovery-detection.service.error.invalid-source-object
    */
    public static final Message serviceErrorInvalidSourceObject(Object arg0) {
        return new Message(SERVICE_ERROR_INVALID_SOURCE_OBJECT, new Object[]{arg0});
    }
    /**
    * Retrieve message with key taf-plugin-discovery-detection.service.error.invalid-target-object
    */
    public static final Message serviceErrorInvalidTargetObject(Object arg0) {
        return new Message(SERVICE_ERROR_INVALID_TARGET_OBJECT, new Object[]{arg0});
    }
    /**
    * Retrieve message with key taf-plugin-discovery-detection.service.error.service-does-not-have-path
    */
    public static final Message serviceErrorServiceDoesNotHavePath(Object arg0) {
        return new Message(SERVICE_ERROR_SERVICE_DOES_NOT_HAVE_PATH, new Object[]{arg0});
    }
    /**
    * Retrieve message with key taf-plugin-discovery-detection.service.error.seed-data-not-saved-successfully
    */
    public static final Message serviceErrorSeedDataNotSavedSuccessfully() {
        // Uses the one-argument constructor, so getLocalizationParameters returns null for this
        // message instead of an empty array.
        return new Message(SERVICE_ERROR_SEED_DATA_NOT_SAVED_SUCCESSFULLY);
    }
    /**
    * Retrieve message with key taf-plugin-discovery-detection.service.error.service-not-exposed-for-type
    */
    public static final Message serviceErrorServiceNotExposedForType(Object arg0) {
        return new Message(SERVICE_ERROR_SERVICE_NOT_EXPOSED_FOR_TYPE, new Object[]{arg0});
    }
    /**
    * Retrieve message with key taf-plugin-discovery-detection.service.error.unable-to-get-domain-service-for-path
    */
    public static final Message serviceErrorUnableToGetDomainServiceForPath(Object arg0) {
        return new Message(SERVICE_ERROR_UNABLE_TO_GET_DOMAIN_SERVICE_FOR_PATH, new Object[]{arg0});
    }

    /**
     * Message object generator containing message key and localized parameters.
     */
    public static class Message {

        /**
         * The fields are package-private and have only getters. The constructors are private, so
         * outside MessageUtil a Message can be obtained only from the factory methods.
         */
        String key;
        Object[] localizationParameters;

        private Message(String key) {
            this.key = key;
        }

        private Message(String key, Object[] localizationParameters) {
            this.key = key;
            this.localizationParameters = localizationParameters;
        }

        public String getKey() {
            return key;
        }

        /**
         * Returns the stored array itself, not a copy, and null for a message built without
         * parameters.
         */
        public Object[] getLocalizationParameters() {
            return localizationParameters;
        }
    }
}
