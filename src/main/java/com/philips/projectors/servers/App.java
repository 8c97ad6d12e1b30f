package com.philips.projectors.servers;

public class App extends com.peldelio.framework.App {

}
