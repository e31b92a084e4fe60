// Stand-in for the publisher's content server: script of an HTML5 overlay of issue 1001 (E7).
// Control messages to the reader go through alert(): disableZoom, disablePageLinks, enablePageLinks.
function zoomOff() { alert("disableZoom"); }
function linksOff() { alert("disablePageLinks"); }
function linksOn() { alert("enablePageLinks"); }
