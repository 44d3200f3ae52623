/*
 * Receives VkApi's captcha, redirect and authorization callbacks before it throws.
 */
package com.elvaza.Stellio.vk;

public interface VkListener {
    void onCaptchaRequired(long captchaSid, String captchaImg, QueryParams params);
    void onAuthRequired();
    void onRedirectRequired(String url);
}
