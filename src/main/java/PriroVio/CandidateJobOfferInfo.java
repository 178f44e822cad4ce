package PriroVio;

/**
 * The Class CandidateJobOfferInfo is to set and retrieve the candidate's job offer Info
 */
public class CandidateJobOfferInfo {

	/** The offerLetterId. */
	private String offerLetterId = null;

	/** The jobApplicationId. */
	private String jobApplicationId = null;

	/** The contact email. */
	private String contactEmail = null;

	/** The Candidate Id. */
	private String candidateId = null;

	/** The Job requisition Id. */
	private String jobReqId = null;

   /**
    * The Constructor.
    *
    * @param jobApplicationId candidate's job Application ID
    */
	public CandidateJobOfferInfo(String jobApplicationId) {
		this.jobApplicationId = jobApplicationId;
	}




	/**
	 * Gets the offerLetterId.
	 *
	 * @return the offerLetterId
	 */
	public String getOfferLetterId() {
		return offerLetterId;
	}

	/**
	 * Sets the offerLetterId.
	 *
	 * @param offerLetterId the offerLetterId to set
	 */
	public void setOfferLetterId(String offerLetterId) {
		this.offerLetterId = offerLetterId;
	}


	/**
	 * Gets the jobApplicationId.
	 *
	 * @return the jobApplicationId
	 */
	public String getJobApplicationId() {
		return jobApplicationId;
	}

	/**
	 * Sets the jobApplicationId.
	 *
	 * @param jobApplicationId the jobApplicationId to set
	 */
	public void setJobApplicationId(String jobApplicationId) {
		this.jobApplicationId = jobApplicationId;
	}

	/**
	 * Gets the contactEmail.
	 *
	 * @return the contactEmail
	 */
	public String getContactEmail() {
		return contactEmail;
	}

	/**
	 * Sets the contactEmail.
	 *
	 * @param contactEmail the contactEmail to set
	 */
	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	/**
	 * Gets the candidateId.
	 *
	 * @return the candidateId
	 */
	public String getCandidateId() {
		return candidateId;
	}

	/**
	 * Sets the candidateId.
	 *
	 * @param candidateId the candidateId to set
	 */
	public void setCandidateId(String candidateId) {
		this.candidateId = candidateId;
	}

	/**
	 * Gets the jobReqId.
	 *
	 * @return the jobReqId
	 */
	public String getJobReqId() {
		return jobReqId;
	}

	/**
	 * Sets the jobReqId.
	 *
	 * @param jobReqId the jobReqId to set
	 */
	public void setJobReqId(String jobReqId) {
		this.jobReqId = jobReqId;
	}

}
