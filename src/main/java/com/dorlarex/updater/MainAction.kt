package com.dorlarex.updater

/** The actions the main page's button can take, with their labels. */
enum class MainAction(val label: String) {
    /**
     * Each label is the button text; act() in MainActivity decides what each action does.
     */
    CHECK("Check for update"), INSTALL("Download and install"),
    RESTART("Restart now"), ACK("OK"),
}
