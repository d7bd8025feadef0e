/*
 * Tracks a zero-based current page over a fixed record count and gives the index range of records
 * on that page. The page count comes from the record count and page size in countPages, which both
 * the constructor and the page-size setter rerun. nextPage and previousPage keep the current page
 * within that count.
 */
package eu.bridalio.utils;

public class Pager {
	private static final int DEFAULT_FILES_PER_PAGE = 7;
	private int FILES_PER_PAGE = DEFAULT_FILES_PER_PAGE;
	private int actualPage = 0;
	private int pagesCnt = 0;
	private int records = 0;
	
	public Pager(int records){
		this(records, DEFAULT_FILES_PER_PAGE);
	}
	
	public Pager(int records, int IPP){
		this.records = records;
		this.FILES_PER_PAGE = IPP;
		countPages();
	}

	private void countPages() {
		// Ceiling division: 15 records at 7 per page gives 2 + 1 = 3 pages, and 0 records gives 0
		// pages.
		pagesCnt = records != 0 ? (records / FILES_PER_PAGE) + ((records % FILES_PER_PAGE != 0)? 1 : 0) : 0;
	}

	public int getStartPosition() {
		return actualPage * FILES_PER_PAGE;
	}
	
	public int getLastPosition() {
		int start = getStartPosition();
		
		// Clamps the final page: with 15 records on page 2, start is 14 and the end is 14 rather
		// than 20; with no records the result is -1.
		if((start + FILES_PER_PAGE - 1) > records-1){
			return (records-1);
		} else {
			return (start + FILES_PER_PAGE-1);
		}
	}

	public void nextPage() {
		if (actualPage < pagesCnt - 1) 
			actualPage++;
	}
	
	public void previousPage() {
		if (actualPage > 0)
			actualPage--;
	}
	
	public boolean isLastPage() {
		// With no pages, the pager counts as both first and last.
		return  (pagesCnt == 0) || (actualPage + 1 == pagesCnt);
	}
	
	public boolean isFirstPage() {
		return (pagesCnt == 0) || (actualPage == 0);
	}

	/**
	 * @return the actualPage
	 */
	public int getActualPage() {
		return actualPage;
	}

	/**
	 * @return the pagesCnt
	 */
	public int getPagesCnt() {
		return pagesCnt;
	}

	/**
	 * @return the fILES_PER_PAGE
	 */
	public int getFILES_PER_PAGE() {
		return FILES_PER_PAGE;
	}

	/**
	 * @param files_per_page the fILES_PER_PAGE to set
	 */
	public void setFILES_PER_PAGE(int files_per_page) {
		FILES_PER_PAGE = files_per_page;
		// The page count is recomputed, but actualPage is left as it was.
		countPages();
	}
	
	public String toString() {
		return new StringBuffer()
			.append("Pager [FILES_PER_PAGE=").append(FILES_PER_PAGE)
			.append(", actualPage=").append(actualPage)
			.append(", pagesCnt=").append(pagesCnt)
			.append(", records=").append(records)
			.append(", start=").append(getStartPosition())
			.append(", end=").append(getLastPosition())
			.append("]").toString();
	}
}
