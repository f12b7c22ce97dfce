// Stand-in for Mojang's Brigadier (com.mojang.brigadier), not served by any registry: the kind of a CommandSyntaxException.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
