// Stand-in for the host program's user bean, which no registry serves: a getter and a setter for
// each property the plug-in sets.
package com.aivhub.security;

/**
 * Keeps every property as a plain string, stored and returned as given with no checks or defaults,
 * so any property the plug-in never sets reads back as null.
 */
public class User {

	private String adhocOption;
	private String adminOption;
	private String alertsOption;
	private String annotationOption;
	private String backupFor;
	private String backupUserId;
	private String dashboardOption;
	private String datasetOption;
	private String default_dashboard;
	private String department;
	private String email;
	private String firstName;
	private String homeFolder;
	private String landing_page;
	private String lastName;
	private String locale;
	private String managerUserId;
	private String mappingOption;
	private String mergeReportOption;
	private String messageOption;
	private String notification;
	private String notificationOption;
	private String parameterOption;
	private String quickRunOption;
	private String reportOption;
	private String requestOption;
	private String resourceOption;
	private String scheduleOption;
	private String showimage;
	private String showname;
	private String status;
	private String theme;
	private String timezone;
	private String userName;
	private String userType;

	public String getAdhocOption() {
		return adhocOption;
	}

	public void setAdhocOption(String adhocOption) {
		this.adhocOption = adhocOption;
	}

	public String getAdminOption() {
		return adminOption;
	}

	public void setAdminOption(String adminOption) {
		this.adminOption = adminOption;
	}

	public String getAlertsOption() {
		return alertsOption;
	}

	public void setAlertsOption(String alertsOption) {
		this.alertsOption = alertsOption;
	}

	public String getAnnotationOption() {
		return annotationOption;
	}

	public void setAnnotationOption(String annotationOption) {
		this.annotationOption = annotationOption;
	}

	public String getBackupFor() {
		return backupFor;
	}

	public void setBackupFor(String backupFor) {
		this.backupFor = backupFor;
	}

	public String getBackupUserId() {
		return backupUserId;
	}

	public void setBackupUserId(String backupUserId) {
		this.backupUserId = backupUserId;
	}

	public String getDashboardOption() {
		return dashboardOption;
	}

	public void setDashboardOption(String dashboardOption) {
		this.dashboardOption = dashboardOption;
	}

	public String getDatasetOption() {
		return datasetOption;
	}

	public void setDatasetOption(String datasetOption) {
		this.datasetOption = datasetOption;
	}

	/**
	 * The underscore stays in this getter's name, so a bean tool sees the property as
	 * default_dashboard, spelled like the field; landing_page below works the same way.
	 */
	public String getDefault_dashboard() {
		return default_dashboard;
	}

	public void setDefault_dashboard(String default_dashboard) {
		this.default_dashboard = default_dashboard;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getHomeFolder() {
		return homeFolder;
	}

	public void setHomeFolder(String homeFolder) {
		this.homeFolder = homeFolder;
	}

	public String getLanding_page() {
		return landing_page;
	}

	public void setLanding_page(String landing_page) {
		this.landing_page = landing_page;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getManagerUserId() {
		return managerUserId;
	}

	public void setManagerUserId(String managerUserId) {
		this.managerUserId = managerUserId;
	}

	public String getMappingOption() {
		return mappingOption;
	}

	public void setMappingOption(String mappingOption) {
		this.mappingOption = mappingOption;
	}

	public String getMergeReportOption() {
		return mergeReportOption;
	}

	public void setMergeReportOption(String mergeReportOption) {
		this.mergeReportOption = mergeReportOption;
	}

	public String getMessageOption() {
		return messageOption;
	}

	public void setMessageOption(String messageOption) {
		this.messageOption = messageOption;
	}

	public String getNotification() {
		return notification;
	}

	public void setNotification(String notification) {
		this.notification = notification;
	}

	public String getNotificationOption() {
		return notificationOption;
	}

	public void setNotificationOption(String notificationOption) {
		this.notificationOption = notificationOption;
	}

	public String getParameterOption() {
		return parameterOption;
	}

	public void setParameterOption(String parameterOption) {
		this.parameterOption = parameterOption;
	}

	public String getQuickRunOption() {
		return quickRunOption;
	}

	public void setQuickRunOption(String quickRunOption) {
		this.quickRunOption = quickRunOption;
	}

	public String getReportOption() {
		return reportOption;
	}

	public void setReportOption(String reportOption) {
		this.reportOption = reportOption;
	}

	public String getRequestOption() {
		return requestOption;
	}

	public void setRequestOption(String requestOption) {
		this.requestOption = requestOption;
	}

	public String getResourceOption() {
		return resourceOption;
	}

	public void setResourceOption(String resourceOption) {
		this.resourceOption = resourceOption;
	}

	public String getScheduleOption() {
		return scheduleOption;
	}

	public void setScheduleOption(String scheduleOption) {
		this.scheduleOption = scheduleOption;
	}

	public String getShowimage() {
		return showimage;
	}

	public void setShowimage(String showimage) {
		this.showimage = showimage;
	}

	public String getShowname() {
		return showname;
	}

	public void setShowname(String showname) {
		this.showname = showname;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}
}
