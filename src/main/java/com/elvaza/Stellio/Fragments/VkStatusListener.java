/*
 * Callback pair for clearing or setting a displayed VK account status string.
 */
package com.elvaza.Stellio.Fragments;

public interface VkStatusListener {

    public void resetVkStatus();

    public void setVkStatus(String vkStatus);
}
