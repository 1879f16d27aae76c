/*
 * Carries one social item's data and the results recorded against it. Identity, content, author
 * and score data come in through setters. addNextBestAction, tagItem, setDisposition, setSPAM and
 * setAttribute record outcomes: the first two append to lists, and the others fill single fields
 * that start null or -1 until set. Several setters ignore null or replace it with an empty string,
 * so those text fields stay non-null.
 */
package com.minonix.RulesEngine;

import java.util.ArrayList;
import java.util.List;

public class SocialItem {
	/**
	 * Priority strings for tagItem: PRIORITY_HIGH is "1", PRIORITY_MEDIUM "2", PRIORITY_LOW "3";
	 * tagItem stores whatever string it is given without checking it against these.
	 */
	public static final String PRIORITY_MEDIUM = "2";
	public static final String PRIORITY_HIGH = "1";
	public static final String PRIORITY_LOW = "3";
	
	private String id;
	private String tenantId;
	private String profileName;
	private String profileId;
	private String socialItemId;
	private String url;
	/**
	 * Starts as an empty string, and setTitle ignores null, so getTitle never returns null.
	 */
	private String title = "";
	private String publicationId;
	private String authorAccount;
	private String datePublished;
	private int mediatype;
	private String author;
	private double influenceScore;
	private double relevancy;
	/**
	 * Seconds since the epoch, since itemReceivedInHours subtracts it from the current time in
	 * seconds.
	 */
	private int startTime;
	private String workedById;
	private String dispositionId;
	private int wasResponded;
	private String itemStartData;
	private int rulestask = 0;
	private long rulestime;
	private int nlutask;
	private int agenttask;
	private int spam;
	/**
	 * These three are boxed but their getters return primitives, so getSpamScore,
	 * getSentimentScore and getAutoIssue need a non-null value set first or unboxing throws
	 * NullPointerException.
	 */
	private Double spamScore;
	private int sentiment;
	private Double sentimentScore;
	private int manualIssue;
	private Long autoIssue;
	private int detectedIssue;
	private String cluster_name = "";
	private String cluster_tag = "";
	private String cluster_clasification = "";
	private String cluster_id = "";
	private int fireAgain = 0;
	/**
	 * Empty by default, and setFullData ignores null, so it stays non-null.
	 */
	private String fullData = "";
	/**
	 * Verdict stored by setSPAM, kept apart from the spam field; stays -1 until setSPAM is called.
	 */
	private int setSPAM = -1;
	private String authorName = "";
	private int authorInfluenceScore = 0;
	private int authorEnterpriseScore = 0;
	private String authorTimezone = "";
	private String authorLocale = ""; 
	private String authorLocationName = ""; 
	/**
	 * Written together by setAttribute; while attributeName is null the next non-overwriting call
	 * is allowed to set both.
	 */
	private String attributeName = null;
	private String atttributeValueName = null;
	private String source = "";
	
	/**
	 * Both result lists start empty and grow by one entry per addNextBestAction or tagItem call;
	 * the getters hand out these same list objects.
	 */
	private List<NextBestAction> nextBestActions =  new ArrayList<NextBestAction>();
	private List<AutomatedResult> automatedRulesClassification = new ArrayList<AutomatedResult>();
	/**
	 * Null until setDisposition or setDispositionAndClose is called.
	 */
	private String dispositionName = null;
	
	
	/**
	 * Uses the action string as both name and action.
	 */
	public final void addNextBestAction(String action){
		NextBestAction nba = new NextBestAction();
		nba.setAction(action);
		nba.setName(action);
		this.nextBestActions.add(nba);
	}
	
	public final void addNextBestAction(String name, String action){
		NextBestAction nba = new NextBestAction();
		nba.setAction(action);
		nba.setName(name);
		this.nextBestActions.add(nba);
	}
	
	/**
	 * Each call appends, so tagging twice with the same tag keeps two entries.
	 */
	public final void tagItem(String tag, String priority){
		AutomatedResult res = new AutomatedResult();
		res.setPost_tag(tag);
		res.setPriority(priority);
		this.automatedRulesClassification.add(res);
	}
		
	/**
	 * Does the same as setDisposition: it only stores the disposition name.
	 */
	public final void setDispositionAndClose(String disposition){
		this.dispositionName = disposition;
		
	}
	public final void setDisposition(String disposition){
		this.dispositionName = disposition;
	}
	
	/**
	 * Writes the field read by getSetSPAM, not the spam field behind setSpam and getSpam.
	 */
	public final void setSPAM(int spam){
		this.setSPAM = spam;
	}

	public final int getSetSPAM(){
		return this.setSPAM;
	}

	/**
	 * Current time in whole seconds minus startTime, divided by 3600 with integer division, so
	 * partial hours are dropped. Example: now 1,000,007,199 and startTime 1,000,000,000 give 7199
	 * s, which is 1 hour; a startTime more than an hour ahead gives a negative result.
	 */
	public final long itemReceivedInHours(){
		//Obtener el timestamp actual
		Long time = System.currentTimeMillis() / 1000;
		long diff = time - this.getStartTime();
		return (diff / 3600);
	}
	
	/**
	 * Case-insensitive substring test against authorName; a null authorName gives false, while a
	 * null name argument throws NullPointerException. Example: authorName "RiverNews" with name
	 * "news" gives true.
	 */
	public final boolean authorContains(String name){
		if(this.authorName == null)
			return false;
		if(this.authorName.toLowerCase().contains( name.toLowerCase() ) )
			return true;
		else
			return false;
	}
	
	public final String getId() {
		return id;
	}
	public final void setId(String id) {
		this.id = id;
	}
	public final String getTenantId() {
		return tenantId;
	}
	public final void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
	
		
	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public final String getProfileId() {
		return profileId;
	}
	public final void setProfileId(String profileId) {
		this.profileId = profileId;
	}
	public final String getSocialItemId() {
		return socialItemId;
	}
	public final void setSocialItemId(String socialItemId) {
		this.socialItemId = socialItemId;
	}
	public final String getUrl() {
		return url;
	}
	public final void setUrl(String url) {
		this.url = url;
	}
	
	public final String getTitle() {
		return title;
	}
	
	public final String getAuthorName() {
		return authorName;
	}
	
	public final void setTitle(String title) {
		if(title == null)
			return;
		else
			this.title = title;
	}
	public final String getPublicationId() {
		return publicationId;
	}
	public final void setPublicationId(String publicationId) {
		this.publicationId = publicationId;
	}
	public final String getAuthorAccount() {
		return authorAccount;
	}
	public final void setAuthorAccount(String authorAccount) {
		this.authorAccount = authorAccount;
	}
	public final String getDatePublished() {
		return datePublished;
	}
	public final void setDatePublished(String datePublished) {
		this.datePublished = datePublished;
	}
	public final int getMediatype() {
		return mediatype;
	}
	public final void setMediatype(int mediatype) {
		this.mediatype = mediatype;
	}
	public final String getAuthor() {
		return author;
	}
	public final void setAuthor(String author) {
		this.author = author;
	}
	public final double getInfluenceScore() {
		return influenceScore;
	}
	public final void setInfluenceScore(double influenceScore) {
		this.influenceScore = influenceScore;
	}
	public final double getRelevancy() {
		return relevancy;
	}
	public final void setRelevancy(double relevancy) {
		this.relevancy = relevancy;
	}
	public final int getStartTime() {
		return startTime;
	}
	public final void setStartTime(int startTime) {
		this.startTime = startTime;
	}
	public final String getWorkedById() {
		return workedById;
	}
	public final void setWorkedById(String workedById) {
		this.workedById = workedById;
	}
	public final String getDispositionId() {
		return dispositionId;
	}
	public final void setDispositionId(String dispositionId) {
		this.dispositionId = dispositionId;
	}
	public final int getWasResponded() {
		return wasResponded;
	}
	public final void setWasResponded(int wasResponded) {
		this.wasResponded = wasResponded;
	}
	public final String getItemStartData() {
		return itemStartData;
	}
	public final void setItemStartData(String itemStartData) {
		this.itemStartData = itemStartData;
	}
	public final int getRulestask() {
		return rulestask;
	}
	public final void setRulestask(int rulestask) {
		this.rulestask = rulestask;
	}
	public final long getRulestime() {
		return rulestime;
	}
	public final void setRulestime(long rulestime) {
		this.rulestime = rulestime;
	}
	public final int getNlutask() {
		return nlutask;
	}
	public final void setNlutask(int nlutask) {
		this.nlutask = nlutask;
	}
	public final int getAgenttask() {
		return agenttask;
	}
	public final void setAgenttask(int agenttask) {
		this.agenttask = agenttask;
	}
	public final int getSpam() {
		return spam;
	}
	public final void setSpam(int spam) {
		this.spam = spam;
	}
	public final double getSpamScore() {
		return spamScore;
	}
	public final void setSpamScore(Double spamScore) {
		this.spamScore = spamScore;
	}
	public final int getSentiment() {
		return sentiment;
	}
	public final void setSentiment(int sentiment) {
		this.sentiment = sentiment;
	}
	public final double getSentimentScore() {
		return sentimentScore;
	}
	public final void setSentimentScore(Double sentimentScore) {
		this.sentimentScore = sentimentScore;
	}
	public final int getManualIssue() {
		return manualIssue;
	}
	public final void setManualIssue(int manualIssue) {
		this.manualIssue = manualIssue;
	}
	public final long getAutoIssue() {
		return autoIssue;
	}
	public final void setAutoIssue(Long autoIssue) {
		this.autoIssue = autoIssue;
	}
	public final int getDetectedIssue() {
		return detectedIssue;
	}
	public final void setDetectedIssue(int detectedIssue) {
		this.detectedIssue = detectedIssue;
	}
	
	public String getCluster_name() {
		return cluster_name;
	}

	public void setCluster_name(String cluster_name) {
		this.cluster_name = cluster_name;
	}

	public final String getCluster_tag() {
		return cluster_tag;
	}

	public final void setCluster_tag(String cluster_tag) {
		this.cluster_tag = cluster_tag;
	}

	public final String getCluster_clasification() {
		return cluster_clasification;
	}

	public final void setCluster_clasification(String cluster_clasification) {
		this.cluster_clasification = cluster_clasification;
	}

	public final String getCluster_id() {
		return cluster_id;
	}

	public final void setCluster_id(String cluster_id) {
		this.cluster_id = cluster_id;
	}

	
	public final int getFireAgain() {
		return fireAgain;
	}
	public final void setFireAgain(int fireAgain) {
		this.fireAgain = fireAgain;
	}

	public final String getFullData() {
		return fullData;
	}

	public void setFullData(String fullData) {
		if(fullData == null)
			return;
		else
			this.fullData = fullData;
	}

	/**
	 * Returns the live list, so changes made by callers show up in this item.
	 */
	public final List<NextBestAction> getNextBestActions() {
		return nextBestActions;
	}

	
	public final List<AutomatedResult> getAutomatedRulesClassification() {
		return automatedRulesClassification;
	}

	/**
	 * Replaces the list outright; later tagItem calls append to the list passed here.
	 */
	public final void setAutomatedRulesClassification(
			List<AutomatedResult> automatedRulesClassification) {
		this.automatedRulesClassification = automatedRulesClassification;
	}

	public final String getDispositionName() {
		return dispositionName;
	}

	
	/**
	 * Sets both authorName and author; setAuthor alone leaves authorName, which authorContains
	 * reads, unchanged.
	 */
	public final void setAuthorName (String aName) {
		this.authorName = aName;
		this.author     = aName;
	}
	
	public final int getAuthorInfluenceScore() {
		return authorInfluenceScore;
	}

	
	public final void setAuthorInfluenceScore(int authorInfluenceScore) {
		this.authorInfluenceScore = authorInfluenceScore;
	}

	
	public final int getAuthorEnterpriseScore() {
		return authorEnterpriseScore;
	}

	
	public final void setAuthorEnterpriseScore(int authorEnterpriseScore) {
		this.authorEnterpriseScore = authorEnterpriseScore;
	}

	
	public final String getAuthorTimezone() {
		return authorTimezone;
	}

	
	public final void setAuthorTimezone(String authorTimezone) {
		this.authorTimezone = authorTimezone;
	}

	
	public final String getAuthorLocale() {
		return authorLocale;
	}

	
	public final void setAuthorLocale(String authorLocale) {
		this.authorLocale = authorLocale;
	}

	
	public final String getAuthorLocationName() {
		return authorLocationName;
	}

	
	/**
	 * Null is stored as "", so getAuthorLocationName never returns null.
	 */
	public final void setAuthorLocationName(String authorLocationName) {
		if(authorLocationName != null)
			this.authorLocationName = authorLocationName;
		else
			this.authorLocationName = "";
	}
	
	/**
	 * Writes both fields only when overwrite is true or no attribute is recorded yet. Example:
	 * setAttribute("A","x",false) then setAttribute("B","y",false) keeps A/x, and
	 * setAttribute("C","z",true) then replaces it with C/z. Storing a null attributeName lets the
	 * next non-overwriting call set both fields again.
	 */
	public void setAttribute(String attributeName, String atttributeValueName, 
			boolean overwrite){
		if(overwrite || this.attributeName == null){
			this.attributeName = attributeName;
			this.atttributeValueName = atttributeValueName;
		}
	}

	
	public String getAttributeName() {
		return attributeName;
	}

	
	public String getAtttributeValueName() {
		return atttributeValueName;
	}
	
	
	
	/**
	 * @return the source
	 */
	public final String getSource() {
		return source;
	}

	/**
	 * @param source the source to set
	 */
	public final void setSource(String source) {
		this.source = source;
	}

	
}
