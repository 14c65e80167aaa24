// Part of the stand-in for the Paper server (see README).
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

/** A sender whose messages are kept and printed with colour codes stripped. */
public abstract class StandInSender implements CommandSender {
    private final List<String> received = new ArrayList<>();

    @Override
    public void sendMessage(String message) {
        String plain = strip(message);
        synchronized (received) {
            received.add(plain);
        }
        System.out.println(prefix() + plain);
    }

    /** Every message this sender has received, oldest first. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Put before each printed line, so a player's lines can be told from the console's. */
    protected String prefix() {
        return "";
    }

    static String strip(String text) {
        return text.replaceAll("§.", "");
    }

    /** The console: every permission. */
    static final class Console extends StandInSender {
        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }
}
