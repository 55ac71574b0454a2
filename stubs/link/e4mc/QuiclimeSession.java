// Stand-in for e4mc's hosting session (another mod, not served): its state, STARTED while the public
// address it announced in chat reaches the LAN world.
package link.e4mc;

public class QuiclimeSession {
    public enum State { STARTING, STARTED, STOPPED }

    public State state = State.STARTING;
}
