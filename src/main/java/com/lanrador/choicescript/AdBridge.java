/*
 * Declares what an ad provider must offer: showing one full-screen ad, and releasing its
 * resources.
 */
package com.lanrador.choicescript;

/**
 * Full-screen advertisements that the game asks for through the "adBridge" JavaScript interface.
 */
public interface AdBridge {
    void displayFullScreenAdvertisement();

    void destroy();
}
