/*
 * Stand-in for the engine's configuration Version: one loaded configuration file's type, name,
 * version, state and configuration objects. The engine's configuration history and
 * notifications are left out.
 */
package com.kabira.platform.switchconfig;

import com.kabira.platform.ManagedObject;

import java.util.List;

public class Version extends ManagedObject
{
    public enum State
    {
        Active,
        Inactive
    }

    public final String groupKindId;

    public final String groupId;

    public final String versionId;

    public State state = State.Inactive;

    private final List<Config> configs;

    public Version(String groupKindId, String groupId, String versionId, List<Config> configs)
    {
        this.groupKindId = groupKindId;
        this.groupId = groupId;
        this.versionId = versionId;
        this.configs = configs;
    }

    public List<Config> getConfigs()
    {
        return configs;
    }
}
