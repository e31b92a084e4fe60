package com.galtero.origin;

class IssueDownloadIssuePagesLoadDBThreadClosure2 implements Runnable {

    final IssueDownload.IssuePagesLoadDBThread outerThread;

    IssueDownloadIssuePagesLoadDBThreadClosure2(IssueDownload.IssuePagesLoadDBThread outerthread) {
        this.outerThread = outerthread;
    }

    @Override
    public void run() {
        new IssueDownload(outerThread.mIssueId, outerThread.mCallbackHandler);
    }
}
