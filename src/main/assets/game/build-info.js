window.JallavexBuild = {"updateChannel": "stable"};
