/*
 * Immutable record of one team member, read and written through CODEC; withRole and withName build
 * replacements that Teams stores back with put.
 */
package com.melnevex.core.team;

import java.util.UUID;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.UUIDUtil;
import net.minecraft.util.StringRepresentable;

/** One member of a team: who, the name they had when last seen, and their role. */
public record TeamMember(UUID id, String name, TeamRole role)
{
    /**
     * The role field is optional: data without it decodes as MEMBER, and a role is written by its
     * serialized name rather than its ordinal.
     */
    public static final Codec<TeamMember> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(TeamMember::id),
            Codec.STRING.fieldOf("name").forGetter(TeamMember::name),
            StringRepresentable.fromEnum(TeamRole::values).optionalFieldOf("role", TeamRole.MEMBER).forGetter(TeamMember::role)
    ).apply(instance, TeamMember::new));

    /**
     * Returns a new record and leaves this one unchanged, so callers must store the result.
     */
    public TeamMember withRole(final TeamRole role)
    {
        return new TeamMember(id, name, role);
    }

    public TeamMember withName(final String name)
    {
        return new TeamMember(id, name, role);
    }
}
