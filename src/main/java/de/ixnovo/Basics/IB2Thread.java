package de.ixnovo.Basics;

/**
 * A piece of work running in its own thread that can be asked to stop.
 */
public interface IB2Thread {
    void stop();
}
