/*
 * A single shutdown callback; GameCanvas uses its MusicPlayer as this handler.
 */
package app.game;

/**
 * Runs when the player leaves the game, before the canvas is released and the MIDlet destroyed.
 */
public interface ExitHandler {
    void onExit();
}
