// Destroys the named snapshot of each share
try {
	var shares = ${0};
	for (var i = 0; i < shares.length; i++) {
		run('cd / shares');
		set('pool', shares[i].pool);
		run('select ' + shares[i].project + ' select ' + shares[i].share + ' snapshots');
		run('confirm destroy ' + ${1});
	}
	print(JSON.stringify({result: true}));
} catch (e) {
	print(JSON.stringify({error: {message: e.message}}));
}
