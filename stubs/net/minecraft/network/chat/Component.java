// Stand-in for the server internals: a text as packets carry it.
package net.minecraft.network.chat;

public interface Component {
}
