package com.zenlevel.comicviewerforubooquity.model;

import java.io.Serializable;

/**
 * One OPDS entry (a folder or a book) with the links the feed gives for it, the reading position
 * and the address of the server it came from. The fields follow the columns of ItemDatabase.
 */
public class ComicItem implements Serializable {

    private int id;
    private String title;
    private String author;
    private String content;
    private String linkAcquisition;
    private String linkSubsection;
    private String linkThumbnail;
    private String linkXmlPath;
    private String linkPrevious;
    private String linkNext;
    private String linkPse;
    private int currentPage;
    private int totalPages;
    private String server;

    public ComicItem(int id, String title, String author, String content, String linkAcquisition,
                     String linkSubsection, String linkThumbnail, String linkXmlPath, String linkPrevious,
                     String linkNext, String linkPse, int currentPage, int totalPages, String server) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.content = content;
        this.linkAcquisition = linkAcquisition;
        this.linkSubsection = linkSubsection;
        this.linkThumbnail = linkThumbnail;
        this.linkXmlPath = linkXmlPath;
        this.linkPrevious = linkPrevious;
        this.linkNext = linkNext;
        this.linkPse = linkPse;
        this.currentPage = currentPage;
        this.totalPages = totalPages;
        this.server = server;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }

    public String getLinkAcquisition() {
        return linkAcquisition;
    }

    public String getLinkSubsection() {
        return linkSubsection;
    }

    public String getLinkThumbnail() {
        return linkThumbnail;
    }

    public String getLinkXmlPath() {
        return linkXmlPath;
    }

    public String getLinkPrevious() {
        return linkPrevious;
    }

    public String getLinkNext() {
        return linkNext;
    }

    public String getLinkPse() {
        return linkPse;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public String getServer() {
        return server;
    }

    /**
     * The series of a book is the listing it was found in (its folder), linkXmlPath.
     */
    public String getSeries() {
        return linkXmlPath;
    }

    /**
     * Points the item's subsection link at a series, so the browser opens the item as that listing.
     */
    public void setSeries(String series) {
        this.linkSubsection = series;
    }

    /**
     * The same book of the same server, whatever page it is at.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ComicItem)) return false;
        ComicItem other = (ComicItem) o;
        return id == other.id && same(linkAcquisition, other.linkAcquisition) && same(server, other.server);
    }

    @Override
    public int hashCode() {
        return 31 * id + (linkAcquisition == null ? 0 : linkAcquisition.hashCode());
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
