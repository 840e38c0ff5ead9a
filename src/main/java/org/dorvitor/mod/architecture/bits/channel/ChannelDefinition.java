package org.dorvitor.mod.architecture.bits.channel;

/**
 * A channel through which a space reaches another, as kept by SpaceDefinition.
 */
public class ChannelDefinition
    {
    }
