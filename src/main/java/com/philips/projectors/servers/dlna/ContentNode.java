/*
 * One ContentTree entry. The first constructor makes a container node; the second makes an item
 * node with the file path that HttpServer streams. isItem only tests whether an item was given.
 */
package com.philips.projectors.servers.dlna;

import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * One entry of the ContentTree: a container, or an item with the path of its file.
 */
public class ContentNode {

    private final String id;
    private Container container;
    private Item item;
    /**
     * Set only by the item constructor; stays null for containers.
     */
    private String fullPath;

    public ContentNode(String id, Container container) {
        this.id = id;
        this.container = container;
    }

    public ContentNode(String id, Item item, String fullPath) {
        this.id = id;
        this.item = item;
        this.fullPath = fullPath;
    }

    public String getId() {
        return id;
    }

    public Container getContainer() {
        return container;
    }

    public Item getItem() {
        return item;
    }

    public String getFullPath() {
        return fullPath;
    }

    public boolean isItem() {
        return item != null;
    }
}
