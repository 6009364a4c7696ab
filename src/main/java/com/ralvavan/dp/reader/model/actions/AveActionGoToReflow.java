/*
 * Action of type ACTION_TYPE_GOTOREFLOW that carries four strings: a template folder path, an
 * issue file path, a scene ID and a reflow target ID. The factory builds it for "goToReflow" or
 * "807", and all four fields stay null until their setters are called.
 */
package com.ralvavan.dp.reader.model.actions;

public class AveActionGoToReflow extends AveActionDescription {

  private String _templateFolderPath;
  private String _issueFilePath;
  private String _sceneId;
  private String _reflowTargetId;

  /**
   * Part of the serialized form; changing it stops older serialized instances from loading.
   */
  private static final long serialVersionUID = -4538948332295996023L;

  public AveActionGoToReflow() {
    super(ACTION_TYPE_GOTOREFLOW);
  }

  public String getIssueFilePath() {
    return _issueFilePath;
  }

  public String getReflowTargetId() {
    return _reflowTargetId;
  }

  public String getSceneId() {
    return _sceneId;
  }

  public String getTemplateFolderPath() {
    return _templateFolderPath;
  }

  public void setIssueFilePath(String issueFilePath) {
    this._issueFilePath = issueFilePath;
  }

  public void setReflowTargetId(String reflowTargetId) {
    this._reflowTargetId = reflowTargetId;
  }

  public void setSceneId(String sceneId) {
    this._sceneId = sceneId;
  }

  public void setTemplateFolderPath(String templateFolderPath) {
    this._templateFolderPath = templateFolderPath;
  }

}
