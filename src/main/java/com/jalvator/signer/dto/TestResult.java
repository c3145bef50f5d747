/*
 * Holds one named check's outcome, explanation, proposed fix and extra notes; Lombok generates the
 * accessors.
 */
package com.jalvator.signer.dto;

import java.util.List;

import lombok.Data;

@Data
public class TestResult {

	private String testName;
	private Boolean result;
	private String resultDescription;
	private String solutionProposal;
	private List<String> extension;
}
