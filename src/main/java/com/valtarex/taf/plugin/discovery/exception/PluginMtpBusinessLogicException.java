/*
 * Plugin-level business-logic exception built from a MessageUtil.Message, whose key and
 * localization parameters are passed to the platform base exception, with or without a cause.
 */
package com.valtarex.taf.plugin.discovery.exception;

import com.valtarex.mtp.core.model.exception.MtpBusinessLogicException;
import com.valtarex.taf.plugin.discovery.util.MessageUtil;

public class PluginMtpBusinessLogicException extends MtpBusinessLogicException {

    private static final long serialVersionUID = -8275022229417088078L;

    public PluginMtpBusinessLogicException(Throwable cause, MessageUtil.Message message) {
        super(cause, message.getKey(), message.getLocalizationParameters());
    }

    public PluginMtpBusinessLogicException(MessageUtil.Message message) {
        this(null, message);
    }


}
