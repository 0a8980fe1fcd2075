package de.valrenia.montageablage
