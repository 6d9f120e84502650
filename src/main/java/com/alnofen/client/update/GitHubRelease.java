/*
 * Holds one release as read from JSON, with Lombok-generated accessors whose setters return this
 * for chaining.
 */
package com.alnofen.client.update;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URL;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GitHubRelease {

	private boolean prerelease;

	@JsonProperty("tag_name")
	private String tagName;

	/**
	 * Filled from the JSON key html_url.
	 */
	@JsonProperty("html_url")
	private URL releaseNotes;

	private List<GitHubAssets> assets;

}
