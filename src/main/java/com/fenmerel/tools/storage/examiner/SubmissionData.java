/*
 * Holds the details of a request; all of them are set at construction except the feature string
 * and feature text, which are set afterwards. toString writes every field as one YAML key in a
 * fixed order.
 */
package com.fenmerel.tools.storage.examiner;

/**
 * What a license request sends with the summary report. toString gives it as YAML, the form in
 * which it is uploaded as user_data.yml.
 */
public class SubmissionData {
	private String name;
	private String company;
	private String email;
	private String version;
	private String source;
	private String sourceDetails;
	private String featureString;
	private String featureText;

	public SubmissionData(String name, String company, String email, String version, String source, String sourceDetails) {
		this.name = name;
		this.company = company;
		this.email = email;
		this.version = version;
		this.source = source;
		this.sourceDetails = sourceDetails;
	}

	public String getName() {
		return name;
	}

	public String getCompany() {
		return company;
	}

	public String getEmail() {
		return email;
	}

	public String getVersion() {
		return version;
	}

	public String getFeatureString() {
		return featureString;
	}

	public void setFeatureString(String featureString) {
		this.featureString = featureString;
	}

	public void setFeatureText(String featureText) {
		this.featureText = featureText;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String[][] fields = { { "name", name }, { "company", company }, { "email", email }, { "version", version },
				{ "source", source }, { "source_details", sourceDetails }, { "feature_string", featureString },
				{ "feature_text", featureText } };
		for (String[] field : fields) {
			sb.append(field[0]).append(": ");
			// A null field is written as the YAML null rather than as a quoted string, so it stays
			// distinct from the text "null".
			if (field[1] == null) {
				sb.append("null\n");
			} else {
				// Backslashes are escaped first, so the backslashes added for quotes and newlines
				// are not doubled again; for example, He said "ok" becomes "He said \"ok\"" and a
				// line break becomes \n.
				sb.append('"').append(field[1].replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append("\"\n");
			}
		}
		return sb.toString();
	}
}
