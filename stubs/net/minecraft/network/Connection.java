// Stand-in for the server internals: a player's network connection over a Netty channel whose tasks the server's
// ticks run; what its "packet_handler" reads lands in the channel's inbound queue, what is written in its outbound one.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

public class Connection {
    public final Channel channel = new EmbeddedChannel();

    public Connection() {
        channel.pipeline().addLast("packet_handler", new ChannelInboundHandlerAdapter());
    }
}
