/*
 * Holds one chapter's title, image flag, file name and start and end offsets, which callers fill
 * in through the setters and read back through the getters. It is Serializable with no declared
 * serialVersionUID, so Java derives one from the class shape. Adding or renaming fields changes
 * that value and stops previously serialized instances from loading.
 */
package com.github.jalmetia;

import java.io.Serializable;

/**
 * Setters store their arguments as given, with no null checks and no check that startOffset is at
 * most endOffset. Unset fields stay null, false or 0.
 */
class ChapterInfo implements Serializable {

	private String title;
	private boolean hasImage;

	private String fileName;
	private int startOffset;
	private int endOffset;

	public String getTitle() {
		return title;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setHasImage(boolean hasImage) {
		this.hasImage = hasImage;
	}

	public String getFileName() {
		return fileName;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public boolean isHasImage() {
		return hasImage;
	}
}
