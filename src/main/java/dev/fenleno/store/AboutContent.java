/*
 * Static text for the about screen. TITLES and PARAGRAPHS are parallel arrays that AboutCanvas
 * reads with the same index.
 */
package dev.fenleno.store;

public final class AboutContent {
    public static final String AUTHOR = "Jordan P. Silva (Nimbus)";
    /**
     * AboutCanvas loops over TITLES.length and reads PARAGRAPHS at each index, so PARAGRAPHS needs
     * at least as many entries.
     */
    public static final String[] TITLES = {"What is Orbit?", "About the creator", "License", "Apps and trademarks"};
    public static final String[] PARAGRAPHS = {
        "A Java ME app store for classic mobile phones. Inspired by the Symbian and BlackBerry stores, Orbit brings a fresh interface with editor picks, categories, search, saved apps and installation through your phone's own application manager. Built for MIDP 2.0 and CLDC 1.1.",
        "Jordan P. Silva (Nimbus). Tech lead and back-end developer with full-stack experience. Creator of Orbit and WhatsApp J2ME, projects that bring new possibilities to classic phones. Discover more projects at maker.example.",
        "Copyright 2026 Jordan P. Silva (Nimbus). All rights reserved. Orbit is for personal, non-commercial use only. Redistribution and commercial use require the author's prior express permission. Contact: maker.example. Catalog apps and dependencies retain their own licenses.",
        "An independent project, not affiliated with Nokia, Symbian, BlackBerry or Meta. Each app in the catalog retains its own rights and terms of use."
    };
    /**
     * The private constructor blocks instances, because the class holds only static data.
     */
    private AboutContent() { }
}
