package com.talrifen;

/**
 * One file of the project as a type definition lists it: its version, whether it is the engine,
 * and for which os and device it is meant, with its download retry count and timeout.
 */
public class TalrifenUpdateResource {
    /** Where and how the resource is downloaded. */
    public static class UpdateOS {
        final String os;
        final String device;
        final int retry;
        final int timeout;

        UpdateOS(String os, String device, int retry, int timeout) {
            this.os = os;
            this.device = device;
            this.retry = retry;
            this.timeout = timeout;
        }

        public int getRetry() {
            return retry;
        }

        /** Connection and read timeout, in seconds. */
        public int getTimeout() {
            return timeout;
        }
    }

    private final String file;
    private final String version;
    private final boolean engine;
    private final UpdateOS updateOS;

    TalrifenUpdateResource(String file, String version, boolean engine, UpdateOS updateOS) {
        this.file = file;
        this.version = version;
        this.engine = engine;
        this.updateOS = updateOS;
    }

    public String getFile() {
        return file;
    }

    public String getVersion() {
        return version;
    }

    /** The file under the update manager's project URL. */
    public String getURL() {
        return TalrifenUtils.completePath(TalrifenUpdateManager.getInstance().getProjectURL(), file);
    }

    public boolean isEngine() {
        return engine;
    }

    public UpdateOS getUpdateOS() {
        return updateOS;
    }
}
