package com.talrifen;

import java.util.List;

/**
 * The update rules: how the resources to update are found (from a server URL, a local
 * definition file or the bundled bootstrap asset) and how each one is downloaded.
 */
public interface TalrifenUpdateHandler {
    /** Connection timeout of the sync, in seconds. */
    void setTimeout(int timeout);

    /** Reads the definition at the remote URL and adds the resources that are new or outdated. */
    List<TalrifenUpdateResource> sync(String remoteURL, List<TalrifenUpdateResource> updateResources)
        throws TalrifenUpdateException;

    /** Reads the definition file at the local path and adds the resources that are new or outdated. */
    List<TalrifenUpdateResource> syncFromLocal(String xmlPath, List<TalrifenUpdateResource> updateResources)
        throws TalrifenUpdateException;

    /** Reads the bundled bootstrap asset and adds the resources that are new or outdated. */
    List<TalrifenUpdateResource> syncFromAsset(String xmlPath, List<TalrifenUpdateResource> updateResources)
        throws TalrifenUpdateException;

    /** Downloads the resource into the given folder. */
    boolean download(TalrifenUpdateResource resource, String file) throws TalrifenUpdateException;

    /** Called once the resource is in place. */
    void success(TalrifenUpdateResource resource) throws TalrifenUpdateException;
}
