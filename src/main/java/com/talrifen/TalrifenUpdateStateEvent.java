package com.talrifen;

import java.util.EventObject;

/**
 * Progress of an update: the step, the resource being downloaded (none while synchronizing) and
 * the percent done.
 */
public class TalrifenUpdateStateEvent extends EventObject {
    public enum StateType { SYNCHRONIZE, DOWNLOAD }

    private final StateType type;
    private final TalrifenUpdateResource resource;
    private final int percent;

    public TalrifenUpdateStateEvent(Object source, StateType type, TalrifenUpdateResource resource, int percent) {
        super(source);
        this.type = type;
        this.resource = resource;
        this.percent = percent;
    }

    public StateType getType() {
        return type;
    }

    public TalrifenUpdateResource getResource() {
        return resource;
    }

    public int getPercent() {
        return percent;
    }
}
