/*
 * Base install step whose start, stop and installed check do nothing, so subclasses override only
 * the hooks they need.
 */
package com.meldatra.manager.font.install;

public class InstallHandler {

    public void start() {
    }

    public void stop() {
    }

    public void checkInstalled() {
    }
}
