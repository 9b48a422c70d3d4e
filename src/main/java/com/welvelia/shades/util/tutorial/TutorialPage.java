package com.welvelia.shades.util.tutorial;

/**
 * A page of a tutorial: its illustration (one of TutorialBaseActivity's colours), title and text.
 */
public class TutorialPage {
    final int illustration;
    final String title, description;

    public TutorialPage(int illustration, String title, String description) {
        this.illustration = illustration;
        this.title = title;
        this.description = description;
    }
}
